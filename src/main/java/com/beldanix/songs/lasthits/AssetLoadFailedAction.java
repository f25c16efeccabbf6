/*
 * Runnable run when a track's info cannot be loaded. It closes dialog 3, drops the pending
 * track-info task and opens dialog 2 with only the track's own title and description, leaving
 * artist, album, year and shoutcast blank.
 */
package com.beldanix.songs.lasthits;

final class AssetLoadFailedAction
implements Runnable
{
    final Audio535675 activity;
    final AudioItem track;
    
    AssetLoadFailedAction(Audio535675 activity, AudioItem track)
    {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        // Unlike TrackInfoLoadedCallback, the item is cleared here before the fields are filled
        // and before showingTrackInfo becomes true.
        activity.clearGettingTrackInfoItem();
        activity.trackInfoTitle = track.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
