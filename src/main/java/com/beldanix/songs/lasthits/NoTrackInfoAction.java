/*
 * When run, this acts on the Audio535675 activity it was built with, so a maintainer should post
 * it where that activity's UI may be changed.
 */
package com.beldanix.songs.lasthits;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class NoTrackInfoAction
implements Runnable
{
    final Audio535675 activity;

    NoTrackInfoAction(Audio535675 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
