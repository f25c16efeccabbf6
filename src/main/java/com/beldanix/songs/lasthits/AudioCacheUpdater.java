package com.beldanix.songs.lasthits;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: marks KEY cached at
 * PATH in the map of AUDIO_CACHE_FILENAME and saves it, in the foreground like AudioCacheSaver.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public static final String ACTION_SET_DOWNLOADED = "com.beldanix.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.beldanix.songs.lasthits.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.beldanix.songs.lasthits.extra.KEY";
    public static final String EXTRA_PATH = "com.beldanix.songs.lasthits.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", 0x5a7f);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String outcome = "ERROR";
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            try {
                // A map still held in memory for the file is its newest copy
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.load(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
                map.setCached(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                outcome = save(filename, map);
            } catch (IOException | RuntimeException e) {
                // Reported as ERROR
            }
        }
        broadcast("com.beldanix.songs.lasthits.AudioCacheUpdater.broadcast." + outcome, intent);
    }
}
