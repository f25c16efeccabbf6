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
        // Only error codes -3 and -1 keep the error text in lastBadHtml; other codes are ignored.
        if (errorCode == -3 || errorCode == -1)
            this$0.lastBadHtml = error;
    }

    @Override
    public final void onTrackResult( TrackResult result )
    {
        this$0.showTrackInfo(val$track, result);
    }
}
