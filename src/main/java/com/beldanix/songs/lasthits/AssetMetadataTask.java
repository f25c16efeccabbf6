/*
 * Gets the tags of one asset track: doInBackground reads them with readTrackInfo from the
 * descriptor the task was executed with, then closes it, and onPostExecute hands the result to the
 * callback.
 */
package com.beldanix.songs.lasthits;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, executed with its AssetFileDescriptor, which it closes.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        // An asset may sit inside the packed app file, so the retriever reads only the slice from
        // the start offset for the given length.
        retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        TrackInfo info = readTrackInfo(params[0]);
        try {
            params[0].close();
        } catch (IOException e) {
            // the tags are read already
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfoLoaded(info);
    }
}
