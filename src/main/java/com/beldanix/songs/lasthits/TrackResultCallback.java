package com.beldanix.songs.lasthits;

/**
 * Receives the stream metadata result for one track.
 */
final class TrackResultCallback
implements StreamMetadataTask.ResultCallback
{
    final Audio535675 this$0;
    final AudioItem val$track;
    
    TrackResultCallback(Audio535675 audio535675, AudioItem audioitem)
    {
        this$0 = audio535675;
        val$track = audioitem;
    }

    @Override
    public final void onTrackError( String error, int errorCode )
    {
        // Only a server that does not answer or a bad page keeps the error text in lastBadHtml;
        // other codes are ignored.
        if (errorCode == StreamMetadataTask.ERROR_NO_ANSWER || errorCode == StreamMetadataTask.ERROR_BAD_PAGE)
            this$0.lastBadHtml = error;
    }

    @Override
    public final void onTrackResult( TrackResult result )
    {
        this$0.showTrackInfo(val$track, result);
    }
}
