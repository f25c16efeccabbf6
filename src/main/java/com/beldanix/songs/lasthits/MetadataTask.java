package com.beldanix.songs.lasthits;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info tasks. Each runs with one source, params[0], and hands its result to its
 * callback in onPostExecute, on the main thread; a task cancelled with cancel(true) calls nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Points the retriever at the file. Only the tasks that read tags override it.
     */
    void setDataSource(MediaMetadataRetriever retriever, Params source) {
        throw new UnsupportedOperationException();
    }

    /**
     * Artist, album and year of the file, or null when it cannot be read.
     */
    final TrackInfo readTrackInfo(Params source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, source);
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }
}
