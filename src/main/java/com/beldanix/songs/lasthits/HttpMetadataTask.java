/*
 * Reads artist, album and year from a remote URI on a background thread and passes the TrackInfo,
 * or null when the retriever fails, to its callback on the main thread.
 */
package com.beldanix.songs.lasthits;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file, executed with its URI.
 */
public class HttpMetadataTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public HttpMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // The header map is empty, so the request sends no extra headers.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        return readTrackInfo(params[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfoLoaded(info);
    }
}
