package com.beldanix.songs.lasthits;

/**
 * Receives the stream metadata result for one track.
 */
final class TrackResultCallback
implements StreamMetadataTask.ResultCallback
{
    final Audio535675 activity;
    final AudioItem track;
    
    TrackResultCallback(Audio535675 activity, AudioItem track)
    {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onTrackError( String error, int errorCode )
    {
        // Only a server that does not answer or a bad page keeps the error text in lastBadHtml;
        // other codes are ignored.
        if (errorCode == StreamMetadataTask.ERROR_NO_ANSWER || errorCode == StreamMetadataTask.ERROR_BAD_PAGE)
            activity.lastBadHtml = error;
    }

    @Override
    public final void onTrackResult( TrackResult result )
    {
        activity.showTrackInfo(track, result);
    }
}
