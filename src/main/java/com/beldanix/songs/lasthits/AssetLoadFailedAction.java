package com.beldanix.songs.lasthits;

/**
 * Shows dialog 2 with only the track's title and description.
 */
final class AssetLoadFailedAction
implements Runnable
{
    final Audio535675 this$0;
    final AudioItem val$track;
    
    AssetLoadFailedAction(Audio535675 audio535675, AudioItem audioitem)
    {
        this$0 = audio535675;
        val$track = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        // Unlike TrackInfoLoadedCallback, the state is refreshed here before the fields are
        // filled and before showingTrackInfo becomes true.
        this$0.refreshTrackInfoState();
        this$0.trackInfoTitle = val$track.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$track.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
