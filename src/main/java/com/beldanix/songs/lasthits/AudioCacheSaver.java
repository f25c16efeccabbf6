package com.beldanix.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes AudioCacheService.getCache(FILENAME) to that file in the app's private files. Started
 * with startForegroundService, so it stays in the foreground on the "audio_cache" channel while
 * it works.
 */
public class AudioCacheSaver extends IntentService {

    public static final String EXTRA_FILENAME = "com.beldanix.songs.lasthits.extra.FILENAME";

    private final int notificationId;

    // Set when the service is destroyed while a save runs
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        this("AudioCacheSaver", 0x5a7e);
    }

    AudioCacheSaver(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    /**
     * Writes the map to a temporary file that replaces the file, or is dropped if the service was
     * destroyed meanwhile. Returns the outcome: SAVED, CANCELLED or ERROR.
     */
    final String save(String filename, AudioCacheMap map) {
        try {
            File temp = getFileStreamPath(filename + ".tmp");
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                map.write(out);
            } finally {
                out.close();
            }
            if (cancelled) {
                temp.delete();
                return "CANCELLED";
            }
            return temp.renameTo(getFileStreamPath(filename)) ? "SAVED" : "ERROR";
        } catch (IOException | RuntimeException e) {
            return "ERROR";
        }
    }

    // Broadcasts the outcome with every extra of the request
    final void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String outcome = map != null ? save(filename, map) : "ERROR";
        broadcast("com.beldanix.songs.lasthits.AudioCacheSaver.broadcast." + outcome, intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The channel is created by AudioCacheService
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }
}
