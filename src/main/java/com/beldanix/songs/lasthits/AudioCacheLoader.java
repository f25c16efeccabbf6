/*
 * Loads a saved cache map on the IntentService worker thread. load opens the private file, reads
 * it into a new map with no delete listener and closes the stream even when reading fails.
 * onHandleIntent publishes the map through AudioCacheService.putCache unless the service was
 * destroyed during the read, then broadcasts one of four outcome actions. Each broadcast carries
 * every extra of the request, so receivers can tell which file it concerns.
 */
package com.beldanix.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved under FILENAME in the app's private files, stores it with
 * AudioCacheService.putCache and broadcasts the outcome with the extras it was given.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.beldanix.songs.lasthits.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.beldanix.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.beldanix.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.beldanix.songs.lasthits.AudioCacheLoader.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.beldanix.songs.lasthits.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.beldanix.songs.lasthits.extra.MERGE_AND_DELETE";

    // Set when the service is destroyed while a load runs
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(in);
            return map;
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            AudioCacheMap map = load(this, filename);
            // A load that finishes after onDestroy is not stored and is reported as CANCELLED.
            if (cancelled) {
                action = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.putCache(filename, map);
                action = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            // A missing file is told apart from a broken one, because FileNotFoundException is
            // caught before the general IOException.
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers, for example, a state name that CacheItem.CacheState.valueOf
            // does not know.
            action = BROADCAST_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    @Override
    public void onDestroy() {
        // The flag is volatile, so the worker thread sees it mid-load.
        cancelled = true;
        super.onDestroy();
    }
}
