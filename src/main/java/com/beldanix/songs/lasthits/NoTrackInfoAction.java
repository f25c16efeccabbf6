package com.beldanix.songs.lasthits;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class NoTrackInfoAction
implements Runnable
{
    final Audio535675 this$0;

    NoTrackInfoAction(Audio535675 audio535675)
    {
        this$0 = audio535675;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
