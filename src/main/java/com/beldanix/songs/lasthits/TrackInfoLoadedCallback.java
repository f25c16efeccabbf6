package com.beldanix.songs.lasthits;

/**
 * Fills the track info fields for one track and shows dialog 2.
 */
final class TrackInfoLoadedCallback
implements TrackInfoCallback
{
    final Audio535675 this$0;
    final AudioItem val$track;

    TrackInfoLoadedCallback(Audio535675 audio535675, AudioItem audioitem)
    {
        this$0 = audio535675;
        val$track = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded( TrackInfo info )
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$track.title;
        // When info is null, the dialog still shows the title and description, with artist, album
        // and year left blank.
        if (info != null)
        {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$track.description;
        // The views are updated and showingTrackInfo is set before refreshTrackInfoState and
        // showDialog run.
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoState();
        this$0.showDialog(2);
    }
}
