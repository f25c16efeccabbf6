/*
 * Callback for finished track-info loading. It fills the activity's track-info fields, taking
 * title and description from the track and artist, album and year from the loaded info, then swaps
 * dialog 3 for dialog 2.
 */
package com.beldanix.songs.lasthits;

final class TrackInfoLoadedCallback
implements TrackInfoCallback
{
    final Audio535675 activity;
    final AudioItem track;

    TrackInfoLoadedCallback(Audio535675 activity, AudioItem track)
    {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onTrackInfoLoaded( TrackInfo info )
    {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.trackInfoTitle = track.title;
        // A null info gives empty strings rather than nulls, the same blanks AssetLoadFailedAction
        // writes.
        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        // The scroll is reset and showingTrackInfo is set before clearGettingTrackInfoItem and
        // showDialog run.
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.clearGettingTrackInfoItem();
        activity.showDialog(2);
    }
}
