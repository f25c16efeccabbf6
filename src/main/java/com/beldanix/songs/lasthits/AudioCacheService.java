/*
 * Keeps an in-memory map of cached audio files for the current cache file and runs downloads,
 * saves and loads by starting the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services. Requests arrive as onStartCommand actions or AudioCacheApi calls.
 * Results come back as local broadcasts to four inner receivers, which update the map, the
 * pending-download set and the in-progress filename fields, then re-broadcast AudioCache events. A
 * static map of caches by filename passes maps across: a saver is started with only a filename
 * after its map is stored there, and a finished load is looked up there by name. While downloads
 * are counted as active the service runs in the foreground with a progress notification; when the
 * count returns to zero it saves if lastRequestTime is later than lastSaveTime and leaves the
 * foreground.
 */
package com.beldanix.songs.lasthits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Both a started service driven by intent actions and a bound service whose public methods act on
 * the current cacheMap; those methods return defaults or do nothing once onDestroy has set
 * cacheMap to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    // Cache maps held in memory, keyed by filename
    private static Map<String, AudioCacheMap> caches;

    // Stores a cache map under the given filename, or removes the entry when the map is null
    public static void putCache(String filename, AudioCacheMap cache) {
        // A null or empty filename is ignored, so no entry is ever stored or removed under an
        // empty key.
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                // Concurrent, as the caches may be accessed from several threads
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                // Passing a null map is how an entry is dropped; otherwise a later put under the
                // same name replaces the earlier map.
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    // Checks the shared preferences for a "not found" record of this filename
    static boolean isFileNotFound(Context context, String filename) {
        boolean notFound = false;
        // The flag is stored under "notfound_" plus the filename in the private
        // "AudioCacheService" preferences. A key that was never written reads as false, so a file
        // counts as found until markFileNotFound has run for it. An empty filename returns false
        // without reading the preferences.
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return notFound;
    }

    /**
     * Outside listener that statusCallback calls after sending its local broadcast; while it is
     * null, only the broadcast is sent.
     */
    private AudioCacheApi.StatusListener statusListener;

    // The id of the notification channel
    private static final String CHANNEL_ID = "audio_cache";

    // Local broadcast manager
    LocalBroadcastManager broadcastManager;

    // Filename of the current audio cache
    String currentFileName = "";

    // Filenames of the load and save operations in progress, to avoid repeating them
    private String loadingFileName;
    private String savingFileName;
    /**
     * Consumed when a save finishes, is cancelled or fails: a non-empty name here is then passed
     * to loadFile and reset to "". loadFile and a matching LOADED broadcast also reset it when
     * they handle that same name.
     */
    private String queuedLoadFileName = "";

    /**
     * URIs whose downloads this service has started or seen start. It is reset to null whenever it
     * empties, so every reader must allow for null, as isPendingDownload does.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of download operations holding the foreground. startDownload raises it once per call
     * that is not already pending, and finishDownload lowers it, never below zero.
     */
    private int activeDownloadCount;

    /**
     * Time of the latest change to the cache: a status change, a completed load or a merge. A save
     * is pending while this is later than lastSaveTime.
     */
    private long lastRequestTime;
    /**
     * Set only when a save reports SAVED, and then to that save's start time rather than its
     * finish time.
     */
    private long lastSaveTime;
    /**
     * Taken just before a saver starts and copied into lastSaveTime when that saver reports SAVED.
     */
    private long saveStartTime;

    /**
     * Obtained in onCreate and used for the channel setup and for the progress notifications.
     */
    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder and reused, so startForeground and every progress
     * update build from the same settings.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Turns the map's delete result into either a DELETED broadcast with key and path, or an ERROR
     * broadcast whose localized message includes the path. It is attached to every map this
     * service creates or adopts.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String cacheKey, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(cacheKey, filePath);
            } else {
                broadcastFileError(cacheKey, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    // Holds a map of the files that are cached or being downloaded
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Attached as the current map's statusListener. Every state change updates lastRequestTime,
     * which makes the cache dirty for the next save. It then broadcasts STATUS_CHANGE with the
     * enum name of the state and the item key, for example "DOWNLOADING".
     */
    private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheState state) {

            // A status change implies activity
            lastRequestTime = System.currentTimeMillis();

            // The local broadcast goes out before the outside listener is called, so broadcast
            // receivers see the change first.
            Intent broadcast = new Intent();
            broadcast.setAction("com.beldanix.songs.lasthits.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.beldanix.songs.lasthits.extra.STATUS", state.name());
            broadcast.putExtra("com.beldanix.songs.lasthits.extra.FILE", filename);
            broadcastManager.sendBroadcast(broadcast);

            // Notify any listeners
            if (statusListener != null) {
                statusListener.onStatusChanged(filename, state);
            }
        }
    };

    /**
     * Called from finishDownload and onDestroy. It saves the current map under currentFileName
     * only when there are changes since the last completed save.
     */
    private void saveCurrentFile() {

        // Launch a saver operation if required
        if (isSavePending()) {

            // Start a save operation for the current cache file
            startSaver(currentFileName, cacheMap);

        }
    }

    /**
     * Stores the map in the static caches under the name and passes only the name to the saver,
     * which is started as a foreground service. A null map, or a name that is already being saved,
     * skips the start. A different name is not blocked, and savingFileName then tracks only the
     * newest save.
     */
    private void startSaver(String savefilename, AudioCacheMap savemap) {
        if (savefilename != null && savefilename.length() > 0) {
            boolean canSave = true;
            if (savemap == null) {
                canSave = false;
            }
            // A second request for the file already being saved is dropped rather than queued.
            // savingFileName goes back to "" when that saver reports SAVED, CANCELLED or ERROR,
            // which allows the next save.
            if (savefilename.equals(savingFileName)) {
                canSave = false;
            }
            if (canSave) {
                Intent svc = new Intent(this, AudioCacheSaver.class);
                putCache(savefilename, savemap);
                svc.putExtra("com.beldanix.songs.lasthits.extra.FILENAME", savefilename);
                savingFileName = savefilename;
                // Recording the start time lets a change made during the save stay pending. For
                // example, the save starts at 1000, a status change happens at 1200 and SAVED
                // arrives at 1500: lastSaveTime becomes 1000, which is less than 1200, so
                // isSavePending is still true.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, svc);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been stored, or when the name has
     * no entry.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap ret = null;
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                ret = caches.get(filename);
            }
        }
        return ret;
    }

    /**
     * Sets the flag that isFileNotFound reads back. apply() writes the preference asynchronously,
     * so the change is visible in memory at once but reaches disk later.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Strictly greater, so equal times count as saved. Both start at zero, so a new service has
     * nothing to save until its first change.
     */
    private boolean isSavePending() {
        return lastRequestTime > lastSaveTime;
    }

    // Returns the notification builder to generate notifications from within the service
    private NotificationCompat.Builder getNotificationBuilder() {
        // Builds against CHANNEL_ID, whose channel onCreate creates on API 26 and later. Ongoing
        // and only-alert-once settings let progress updates replace the notification without
        // alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set ignores duplicates, so a URI seen both in startDownload and in a DOWNLOADING
     * broadcast is held once and needs only one removal.
     */
    private void addPendingDownload(String from_uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from_uri);
    }

    /**
     * Removing an absent URI does nothing. When the last URI is removed the set is dropped, and
     * the next add creates a new one.
     */
    private void removePendingDownload(String from_uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(from_uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    // Ends a download operation; once none are left, saves the cache and leaves the foreground
    private void finishDownload() {
        // Clamping keeps extra finishes harmless. With a count of 1, two finish calls give 0 and
        // then -1, which is clamped to 0. Each of those calls saves if changes are pending and
        // calls stopForeground(true), which also removes the notification.
        activeDownloadCount--;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveCurrentFile();
            stopForeground(true);
        }
    }

    // Broadcast receiver for download information
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles FileDownloader broadcasts. Each action is acted on only when its
         * AUDIO_CACHE_FILENAME names the current cache file or the current map already tracks the
         * URI. A DOWNLOADED broadcast for another cache file is also forwarded to the updater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cache_filename = intent.getStringExtra("com.beldanix.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra makes the broadcast non-current. It can then still pass
            // through the isTracked check on the URI.
            boolean current = cache_filename != null && cache_filename.equals(currentFileName);

            // The action checks are separate ifs rather than else-ifs. Only the block whose action
            // string equals the intent's action does anything.
            if ("com.beldanix.songs.lasthits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra("com.beldanix.songs.lasthits.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 &&
                        (current || cacheMap.isTracked(from_uri))) {
                    String to_path = intent.getStringExtra("com.beldanix.songs.lasthits.extra.TO_PATH");

                    // Track the status within the cache map
                    cacheMap.setState(from_uri, CacheItem.CacheState.DOWNLOADING);

                    // Track the from_uri as a pending download
                    addPendingDownload(from_uri);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.beldanix.songs.lasthits.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.beldanix.songs.lasthits.extra.FROM_URI", from_uri);
                    broadcast.putExtra("com.beldanix.songs.lasthits.extra.TO_PATH", to_path);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.beldanix.songs.lasthits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from_uri = intent.getStringExtra("com.beldanix.songs.lasthits.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {

                    // Setting cached and then the DOWNLOADED state each go through statusCallback,
                    // so the cache becomes dirty and listeners see the state change.
                    if (current || cacheMap.isTracked(from_uri)) {

                        String to_path = intent.getStringExtra("com.beldanix.songs.lasthits.extra.TO_PATH");

                        // Track the item within the cache map
                        cacheMap.setCached(from_uri, true);
                        cacheMap.setState(from_uri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.beldanix.songs.lasthits.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.beldanix.songs.lasthits.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // Unable to send autoplay intent
                                }
                            }
                        }

                        // A download for the current file always releases one count. For another
                        // file's tracked URI, a count is released only if this service holds it as
                        // pending.
                        boolean pending = current;
                        if (!pending) {
                            if (isPendingDownload(from_uri)) {
                                pending = true;
                            }
                        }
                        // The URI is removed before finishDownload so that a save started there
                        // sees the set without this URI. The DOWNLOADED broadcast is sent whether
                        // or not a count is released.
                        removePendingDownload(from_uri);
                        broadcastDownloaded(from_uri, to_path);
                        if (pending) {
                            finishDownload();
                        }
                    }

                    // Downloads for another cache file are handed to the updater
                    if (!current) {

                        // Reached for every non-current download, tracked or not; for a tracked
                        // URI the block above has already run. The updater is started only when
                        // the cache filename, URI and target path are all non-empty. Its outcome
                        // comes back through AudioCacheUpdaterReceiver.
                        String to_path = intent.getStringExtra("com.beldanix.songs.lasthits.extra.TO_PATH");

                        if (cache_filename != null && cache_filename.length() > 0) {
                            if (from_uri != null && from_uri.length() > 0) {
                                if (to_path != null && to_path.length() > 0) {

                                    Intent svc = new Intent("com.beldanix.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            AudioCacheService.this.getApplicationContext(),
                                            AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // Copying the downloader's extras first carries along
                                        // fields such as AUTOPLAY and AUTOPLAY_INTENT. The three
                                        // explicit extras that follow are then set on top of them.
                                        svc.putExtras(intent.getExtras());
                                    }
                                    svc.putExtra("com.beldanix.songs.lasthits.extra.AUDIO_CACHE_FILENAME", cache_filename);
                                    svc.putExtra("com.beldanix.songs.lasthits.extra.KEY", from_uri);
                                    svc.putExtra("com.beldanix.songs.lasthits.extra.PATH", to_path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, svc);
                                }
                            }
                        }

                    }
                }
            }
            if ("com.beldanix.songs.lasthits.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String from_uri = intent.getStringExtra("com.beldanix.songs.lasthits.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {

                    if (current || cacheMap.isTracked(from_uri)) {

                        // Update notification
                        long progressBytes = intent.getLongExtra("com.beldanix.songs.lasthits.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.beldanix.songs.lasthits.extra.TOTAL_BYTES", 0);

                        // Show only the file name part of the path
                        String to_path = intent.getStringExtra("com.beldanix.songs.lasthits.extra.TO_PATH");
                        if (to_path == null) {
                            to_path = "";
                        } else {
                            // Keeps only the text after the last '/', or after the last '\\' if
                            // there is no '/'. For example, "/data/files/song.mp3" becomes
                            // "song.mp3", while a path with no separator is shown whole.
                            int lastSep = to_path.lastIndexOf('/');
                            if (lastSep < 0) {
                                lastSep = to_path.lastIndexOf('\\');
                            }
                            if (lastSep >= 0) {
                                to_path = to_path.substring(lastSep + 1);
                            }
                        }
                        // Uses the same notification id as startForeground, so this updates the
                        // foreground notification in place. The long byte counts are cast to int
                        // for setProgress.
                        Notification notification = getNotificationBuilder().setContentText(to_path)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.beldanix.songs.lasthits.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.beldanix.songs.lasthits.extra.FROM_URI");

                // Update state for cancelled
                if (from_uri != null && from_uri.length() > 0) {

                    if (current || cacheMap.isTracked(from_uri)) {

                        // Track the item within the cache map
                        cacheMap.setState(from_uri, CacheItem.CacheState.CANCELLED);

                        // A cancellation mirrors a completed download: current-file downloads
                        // always release a count, and other tracked URIs release one only if
                        // pending. Unlike DOWNLOADED, a non-pending URI here is left untouched in
                        // the set.
                        boolean cancelled = current;
                        if (!cancelled) {
                            if (isPendingDownload(from_uri)) {
                                cancelled = true;
                            }
                        }
                        if (cancelled) {
                            removePendingDownload(from_uri);
                            finishDownload();
                        }
                    }
                }
            }
            if ("com.beldanix.songs.lasthits.FileDownloader.broadcast.ERROR".equals(action)) {

                String from_uri = intent.getStringExtra("com.beldanix.songs.lasthits.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {

                    if (current || cacheMap.isTracked(from_uri)) {

                        cacheMap.setState(from_uri, CacheItem.CacheState.ERROR);

                        // A non-empty message from the downloader goes out as an ERROR broadcast
                        // carrying that text. Otherwise broadcastError sends ERROR with an empty
                        // FILE extra.
                        String error = intent.getStringExtra("com.beldanix.songs.lasthits.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.beldanix.songs.lasthits.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.beldanix.songs.lasthits.extra.FILE", error);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }

                        // The same release rule as for a cancellation: remove the pending URI and
                        // finish one download count.
                        boolean cancelled = current;
                        if (!cancelled) {
                            if (isPendingDownload(from_uri)) {
                                cancelled = true;
                            }
                        }
                        if (cancelled) {
                            removePendingDownload(from_uri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Acts only on the filename held in savingFileName, so outcomes of an older save, once a
         * newer one has replaced it, are ignored. Each accepted outcome clears savingFileName and
         * then starts any queued load. Only SAVED moves lastSaveTime.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beldanix.songs.lasthits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savefilename = intent.getStringExtra("com.beldanix.songs.lasthits.extra.FILENAME");
                if (savefilename != null && savefilename.equals(savingFileName)) {
                    // lastSaveTime is the time the save started, so changes made while it ran
                    // are still pending.
                    lastSaveTime = saveStartTime;

                    // Completed a save action, so broadcast an appropriate status event
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.beldanix.songs.lasthits.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.beldanix.songs.lasthits.extra.FILENAME", savefilename);
                    broadcastManager.sendBroadcast(broadcast);

                    // Clear this flag, to indicate saving is no longer in progress
                    savingFileName = "";

                    // Schedule a requested reload operation
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        // loadFile already resets queuedLoadFileName when the name matches, so the
                        // assignment after it also covers a load that loadFile skipped because
                        // that name was already loading.
                        loadFile(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }

                }
            } else if ("com.beldanix.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String savefilename = intent.getStringExtra("com.beldanix.songs.lasthits.extra.FILENAME");
                if (savefilename != null && savefilename.equals(savingFileName)) {

                    broadcastCancelled(savefilename);

                    // Clear this flag, to indicate saving is no longer in progress
                    savingFileName = "";

                    // Schedule a requested reload operation
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        loadFile(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }

                }
            } else if ("com.beldanix.songs.lasthits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String savefilename = intent.getStringExtra("com.beldanix.songs.lasthits.extra.FILENAME");
                if (savefilename != null && savefilename.equals(savingFileName)) {

                    broadcastError();

                    // Clear this flag, to indicate saving is no longer in progress
                    savingFileName = "";

                    // Schedule a requested reload operation
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        loadFile(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }

                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles loader results in two modes chosen by MERGE_AND_DELETE. A plain load finishes
         * switching to the current file. A merge-and-delete load folds the current map into the
         * loaded one and then removes the loaded file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beldanix.songs.lasthits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadfilename = intent.getStringExtra("com.beldanix.songs.lasthits.extra.FILENAME");
                if (loadfilename != null && loadfilename.length() > 0) {

                    // In merge mode nothing is done when the loaded name equals currentFileName or
                    // no map is held under it; in that case no LOADED broadcast is sent.
                    if (intent.getBooleanExtra("com.beldanix.songs.lasthits.extra.MERGE_AND_DELETE", false)) {
                        boolean delete = false;
                        if (loadfilename != null && loadfilename.length() > 0) {
                            if (!loadfilename.equals(currentFileName)) {
                                // Get the loaded cache
                                AudioCacheMap otherMap = getCache(loadfilename);
                                if (otherMap != null) {
                                    // Merge the current cache into the loaded one, which becomes current
                                    if (otherMap != null) {
                                        // The loaded map takes over this service's callbacks
                                        // before it becomes current, so deletes and status changes
                                        // on it are reported by this service.
                                        otherMap.deleteListener = deleteCallback;
                                        otherMap.statusListener = statusCallback;
                                        if (otherMap != cacheMap && cacheMap != null) {
                                            otherMap.mergeFrom(cacheMap);
                                        }
                                        // currentFileName is not changed: the loaded map now
                                        // serves under the current name, and the loaded file's own
                                        // name is dropped below.
                                        cacheMap = otherMap;
                                        // Storing the merged map under the current name means a
                                        // later getCache or save for that name uses the merged
                                        // contents.
                                        putCache(currentFileName, cacheMap);
                                    }
                                    // And now delete the loaded cache file
                                    File cacheFile = getFileStreamPath(loadfilename);
                                    // Resolved in the app's private files directory through
                                    // getFileStreamPath; the deletion runs as a FileDeleter task,
                                    // and only if the file exists.
                                    String cachePath = cacheFile.getAbsolutePath();
                                    if (cacheFile.exists()) {
                                        FileDeleter deleter = new FileDeleter(new FileDeleter.Listener() {
                                            @Override
                                            public void onDeleted(boolean success) {
                                                // The result is not used
                                            }
                                        });
                                        deleter.execute(cachePath);
                                    }
                                    // Mark the file as no longer needing to be loaded
                                    markFileNotFound(AudioCacheService.this, loadfilename);
                                    // The loaded map is dropped from the static caches under its
                                    // own name, so it is held only under currentFileName.
                                    if (loadfilename != null && loadfilename.length() > 0) {
                                        if (caches != null) {
                                            caches.remove(loadfilename);
                                        }
                                    }
                                    delete = true;
                                }
                            }
                        }
                        // Setting lastRequestTime marks the merged contents as unsaved before the
                        // LOADED broadcast.
                        if (delete) {
                            lastRequestTime = System.currentTimeMillis();
                            broadcastLoaded(loadfilename);
                        }
                    } else {
                        // Make sure this is still the current cache file
                        if (loadfilename.equals(currentFileName)) {

                            // With merge set, the map stored under this name is adopted and the
                            // map used in the meantime is merged into it. If no map is stored
                            // under the name, setCurrentFile installs an empty one and calls
                            // loadFile instead.
                            setCurrentFile(loadfilename, true);

                            // Clear the "queued load" indicator
                            if (loadfilename.equals(queuedLoadFileName)) {
                                queuedLoadFileName = "";
                            }

                            // Broadcast the completed load operation
                            lastRequestTime = System.currentTimeMillis();
                            broadcastLoaded(loadfilename);

                            // Clear the load progress flag
                            loadingFileName = "";
                        }
                    }

                }
            } else if ("com.beldanix.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loadfilename = intent.getStringExtra("com.beldanix.songs.lasthits.extra.FILENAME");
                // A cancellation counts only for the load in progress; a result for any other name
                // is ignored.
                if (loadfilename != null && loadfilename.equals(loadingFileName)) {

                    broadcastCancelled(loadfilename);

                    // Clear the load progress flag
                    loadingFileName = "";
                }
            } else if ("com.beldanix.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String loadfilename = intent.getStringExtra("com.beldanix.songs.lasthits.extra.FILENAME");
                // In merge mode a missing file is only recorded in preferences and nothing is
                // broadcast. Otherwise a missing file for the load in progress is reported as a
                // generic error.
                if (intent.getBooleanExtra("com.beldanix.songs.lasthits.extra.MERGE_AND_DELETE", false)) {
                    // Indicate that the specified file does not exist
                    markFileNotFound(AudioCacheService.this, loadfilename);
                } else {
                    // The plain-mode case clears loadingFileName, so the same name can be loaded
                    // again later.
                    if (loadfilename != null && loadfilename.equals(loadingFileName)) {

                        broadcastError();

                        // Clear the load progress flag
                        loadingFileName = "";
                    }
                }
            } else if ("com.beldanix.songs.lasthits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loadfilename = intent.getStringExtra("com.beldanix.songs.lasthits.extra.FILENAME");
                // Merge-mode errors change no state and send nothing. Plain-mode errors for the
                // load in progress broadcast ERROR and clear loadingFileName.
                if (intent.getBooleanExtra("com.beldanix.songs.lasthits.extra.MERGE_AND_DELETE", false)) {
                    // No broadcast for a merge and delete load
                } else {
                    if (loadfilename != null && loadfilename.equals(loadingFileName)) {

                        broadcastError();

                        // Clear the load progress flag
                        loadingFileName = "";

                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheUpdater outcomes for downloads that belonged to a cache file other
         * than the current one. Each outcome releases one download count only if its key is still
         * pending here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beldanix.songs.lasthits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from_uri = intent.getStringExtra("com.beldanix.songs.lasthits.extra.KEY");
                if (from_uri != null && from_uri.length() > 0) {
                    String to_path = intent.getStringExtra("com.beldanix.songs.lasthits.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.beldanix.songs.lasthits.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.beldanix.songs.lasthits.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // Unable to send autoplay intent
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches. Only a pending key also removes
                    // its entry and releases a download count, which can end the foreground.
                    if (isPendingDownload(from_uri)) {
                        removePendingDownload(from_uri);
                        broadcastDownloaded(from_uri, to_path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(from_uri, to_path);
                    }
                }
            } else if ("com.beldanix.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.beldanix.songs.lasthits.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            } else if ("com.beldanix.songs.lasthits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.beldanix.songs.lasthits.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    // Lifecycle operations
    @Override
    public IBinder onBind(Intent intent) {
        // Hands out a LocalBinder wrapping this service, so bound clients in the same process call
        // the AudioCacheApi methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Setup local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.context = getApplicationContext();

        // Setup notifications service
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Setup notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from API 26. On older versions the builder's
            // channel id is not used.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is hidden on the lock screen and shows no badge, light or vibration, and
            // its importance is low, so progress updates stay quiet.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Create the cache map, if there is no usable one yet
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_CACHE) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }

        // Plug in the status listener
        cacheMap.statusListener = statusCallback;

        // Every filter includes CATEGORY_DEFAULT, which matches because each broadcast in this
        // code adds that category. The null checks prevent a second registration.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.songs.lasthits.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.beldanix.songs.lasthits.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.beldanix.songs.lasthits.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.beldanix.songs.lasthits.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.beldanix.songs.lasthits.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.songs.lasthits.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.beldanix.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.beldanix.songs.lasthits.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver also resets the saving flag, so a fresh service
                // never treats a save as in progress.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.songs.lasthits.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.beldanix.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.beldanix.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.beldanix.songs.lasthits.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, the loading flag is reset, so the first loadFile for any name goes
                // ahead.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.songs.lasthits.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.beldanix.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.beldanix.songs.lasthits.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatch the actions supported by this service
        String action = intent.getAction();
        if (action.equals("com.beldanix.songs.lasthits.AudioCache.action.START")) {

            // Nothing to do

        } else if (action.equals("com.beldanix.songs.lasthits.AudioCache.action.SAVE_CACHE")) {

            // Get filename to save cache contents
            String filename = intent.getStringExtra("com.beldanix.songs.lasthits.extra.FILENAME");
            // A blank FILENAME extra falls back to currentFileName. If both are blank, startSaver
            // ignores the empty name and nothing is saved.
            if ((filename == null || filename.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }

            boolean needsave = true;
            // With ONLY_IF_CHANGED the save runs only when isSavePending is true; without it the
            // save is always attempted.
            boolean onlyIfChanged = intent.getBooleanExtra("com.beldanix.songs.lasthits.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged) {
                needsave = isSavePending();
            }
            if (needsave) {

                // Save the current cache file contents
                saveFile(filename);

            }

        } else if (action.equals("com.beldanix.songs.lasthits.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.beldanix.songs.lasthits.extra.FILENAME");
            // The same fallback applies to loads. With both names blank, loadFile does nothing.
            if ((filename == null || filename.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }

            loadFile(filename);

        } else if (action.equals("com.beldanix.songs.lasthits.AudioCache.action.SET_ITEM")) {

            // Nothing to do

        } else if (action.equals("com.beldanix.songs.lasthits.AudioCache.action.DOWNLOAD")) {

            // Get specified fields to perform a file download
            String from_uri = intent.getStringExtra("com.beldanix.songs.lasthits.extra.FROM_URI");

            // OVERWRITE only decides whether startDownload skips its already-cached check.
            boolean overwrite = intent.getBooleanExtra("com.beldanix.songs.lasthits.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.beldanix.songs.lasthits.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.beldanix.songs.lasthits.extra.AUTOPLAY_INTENT");

            // Perform download task
            startDownload(from_uri, overwrite, autoplay, playIntent);

        } else if (action.equals("com.beldanix.songs.lasthits.AudioCache.action.DELETE")) {

            // Get specified fields to delete a file
            String from_uri = intent.getStringExtra("com.beldanix.songs.lasthits.extra.FROM_URI");

            // Perform the specified deletion
            deleteCachedFile(from_uri);

        }

        // Don't recreate the service with the intent if it is killed
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {

        // Unregister receivers
        if (downloaderReceiver != null) {
            // Receivers are unregistered before the final save, so that saver's outcome is not
            // received here. savingFileName is cleared first, so an earlier save of the same name
            // cannot block it.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the cache map
        saveCurrentFile();

        // Unplug the status listener and delete callback
        if (cacheMap != null) {
            // Detaching the listeners stops a map still held in the static caches from calling
            // back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        // After this, the public API methods return their defaults and startDownload and
        // deleteCachedFile do nothing to the map.
        cacheMap = null;

        super.onDestroy();
    }

    // Broadcast messages about cache operations
    final void broadcastDownloaded(String key, String name) {
        // FROM_URI carries the item key and TO_PATH the local file path, matching the downloader's
        // own extras.
        Intent broadcast = new Intent();
        broadcast.setAction("com.beldanix.songs.lasthits.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.beldanix.songs.lasthits.extra.FROM_URI", key);
        broadcast.putExtra("com.beldanix.songs.lasthits.extra.TO_PATH", name);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * FILE carries the item key and ERROR_MESSAGE the text. broadcastError, by contrast, sends an
     * empty FILE and no message.
     */
    final void broadcastFileError(String key, String error) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.beldanix.songs.lasthits.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.beldanix.songs.lasthits.extra.ERROR_MESSAGE", error);
        broadcast.putExtra("com.beldanix.songs.lasthits.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String key, String name) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.beldanix.songs.lasthits.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.beldanix.songs.lasthits.extra.FROM_URI", key);
        broadcast.putExtra("com.beldanix.songs.lasthits.extra.TO_PATH", name);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Generic error with an empty FILE extra, used when no key or message is available.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.beldanix.songs.lasthits.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.beldanix.songs.lasthits.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent after a plain load is installed, and after a merge-and-delete load has been merged.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.beldanix.songs.lasthits.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.beldanix.songs.lasthits.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used for both save and load cancellations; the filename tells receivers which file was
     * affected.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.beldanix.songs.lasthits.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.beldanix.songs.lasthits.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    // Makes the cache map of the given filename current, optionally merging the previous
    // current map into it; starts a load if no map is held for the filename yet
    final void setCurrentFile(String filename, boolean merge) {

        // A missing map leads to a fresh empty map, stored under the name and loaded from storage.
        // In that branch the previous map is dropped even when merge is true.
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusCallback;
            putCache(filename, cacheMap);
            loadFile(filename);
        } else {
            // An adopted map gets this service's callbacks, because maps held in the static caches
            // may have been created or detached elsewhere.
            cache.deleteListener = deleteCallback;
            cache.statusListener = statusCallback;
            // Merging is skipped when the adopted map is already the current one, so a map is
            // never merged into itself.
            if (merge) {
                if (cacheMap != null) {
                    if (cache != cacheMap) {
                        cache.mergeFrom(cacheMap);
                    }
                }
            }
            cacheMap = cache;
        }

        // The name is updated in both branches and only after the map has been switched.
        currentFileName = filename;
    }

    /**
     * False for a null URI and when nothing is pending.
     */
    final boolean isPendingDownload(String from_uri) {
        return pendingDownloads != null && from_uri != null && pendingDownloads.contains(from_uri);
    }

    /**
     * A name already loading is skipped, so repeated requests start one loader. The loader is
     * started with startService, not as a foreground service. A null or empty name does nothing.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                // Kick off a loader operation on the specified file
                Intent svc = new Intent(this, AudioCacheLoader.class);
                svc.putExtra("com.beldanix.songs.lasthits.extra.FILENAME", filename);
                loadingFileName = filename;
                this.startService(svc);
                // A queued load for the same name is satisfied by this start, so it is dropped.
                if (filename.equals(queuedLoadFileName)) {
                    queuedLoadFileName = "";
                }
            }
        }
    }

    /**
     * Always saves the current map, whatever the name, so saving under another name writes the
     * current contents there.
     */
    final void saveFile(String filename) {
        // Save the current cache file contents
        startSaver(filename, cacheMap);
    }

    /**
     * Public API methods forward to the current map and fall back to no-ops or defaults once
     * onDestroy has nulled it.
     */
    public final void setCached(String filename, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(filename, cached);
        }
    }

    public final boolean isCached(String filename) {
        if (cacheMap != null) {
            return cacheMap.isCached(filename);
        }
        return false;
    }

    public final boolean isTracked(String filename) {
        if (cacheMap != null) {
            return cacheMap.isTracked(filename);
        }
        return false;
    }

    public final void setStatus(String filename, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(filename, state);
        }
    }

    public final void setProgress(String filename, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(filename, progress);
        }
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getCacheItem(String filename) {
        if (cacheMap != null) {
            return cacheMap.getItem(filename);
        }
        return CacheItem.empty();
    }

    /**
     * Returns "" when there is no map. Otherwise it returns whatever the map holds for the URI.
     */
    public final String getFilePath(String from_uri) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getFilePath(from_uri);
        }
        return path;
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file still exists,
     * or when a download starts. It returns false for a null map, an empty URI or no network. Each
     * call that is not already pending counts one download and enters the foreground before
     * anything else is checked.
     */
    public final boolean startDownload(String from_uri, boolean overwrite, boolean autoplay, PendingIntent playIntent) {

        boolean ret = false;
        // A duplicate request changes neither the count nor the notification.
        if (isPendingDownload(from_uri)) {
            // Already being downloaded
            ret = true;
        } else {
            // Kick off a foreground service during download activity
            Notification progressNotification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // For example, a cached URI whose file exists raises the count from 0 to 1 and shows
            // the notification. Its READY state marks the cache dirty, it is never added as
            // pending, and the finishDownload at the end drops the count back to 0, saves and
            // leaves the foreground.
            activeDownloadCount++;
            startForeground(R.id.audio_download_notification, progressNotification);

            if (cacheMap != null && from_uri != null && from_uri.length() > 0) {
                // If the map says cached but the file is gone, ret stays false and the code falls
                // through to a fresh download.
                if (!overwrite && cacheMap.isCached(from_uri)) {
                    // Report the file as already cached, if it still exists
                    String oldFile = cacheMap.getFilePath(from_uri);
                    File f = new File(oldFile);
                    if (f.exists()) {
                        cacheMap.setState(from_uri, CacheItem.CacheState.READY);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.beldanix.songs.lasthits.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.beldanix.songs.lasthits.extra.FROM_URI", from_uri);
                        broadcast.putExtra("com.beldanix.songs.lasthits.extra.TO_PATH", oldFile);
                        broadcastManager.sendBroadcast(broadcast);
                        ret = true;
                    }
                }
                // Without a network the state is left unchanged, nothing is broadcast and false is
                // returned; the check below then releases the count.
                if (!ret && NetworkChecker.isAvailable()) {
                    cacheMap.setState(from_uri, CacheItem.CacheState.QUEUED);
                    File dir = new File(cacheMap.getDirectory());
                    // The result of mkdirs is not checked; an existing directory is left as it is.
                    dir.mkdirs();
                    String filePath = cacheMap.buildFilePath(from_uri);
                    // The path is stored in the map before the downloader starts, so getFilePath
                    // and the TO_PATH in later broadcasts agree.
                    cacheMap.setFilePath(from_uri, filePath);
                    Intent svc = new Intent(this, FileDownloader.class);
                    svc.putExtra("com.beldanix.songs.lasthits.extra.FROM_URI", from_uri);
                    svc.putExtra("com.beldanix.songs.lasthits.extra.TO_PATH", cacheMap.getFilePath(from_uri));
                    svc.putExtra("com.beldanix.songs.lasthits.extra.ACCEPT_HEADER", "audio/*");
                    svc.putExtra("com.beldanix.songs.lasthits.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache file current at request time. If the
                    // current file changes before completion, the receiver forwards the result to
                    // the updater instead.
                    svc.putExtra("com.beldanix.songs.lasthits.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    svc.putExtra("com.beldanix.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis());
                    if (playIntent != null) {
                        svc.putExtra("com.beldanix.songs.lasthits.extra.AUTOPLAY_INTENT", playIntent);
                    }
                    // The downloader is always told not to overwrite; the overwrite argument only
                    // bypasses the cached check above.
                    svc.putExtra("com.beldanix.songs.lasthits.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableTypes = new ArrayList<String>();
                    unacceptableTypes.add("text/html");
                    // Requests audio and rejects text/html responses through the downloader's own
                    // extras.
                    svc.putStringArrayListExtra("com.beldanix.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    startService(svc);
                    // Keep track of the pending download
                    addPendingDownload(from_uri);
                    ret = true;
                }
            }
            // Only a started download keeps its count; a cached copy or no network releases it
            if (!isPendingDownload(from_uri)) {
                // Only a download that was actually started stays pending and keeps its count.
                // Every other outcome releases the count taken above at once.
                finishDownload();
            }
        }
        return ret;
    }

    /**
     * Plain download with no overwrite, no autoplay and no play intent.
     */
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns true when the URI was marked cached: either deletion has started, or the file was
     * already missing and only the flags were reset. It returns false for a null map, an empty URI
     * or an item not marked cached.
     */
    public final boolean deleteCachedFile(String uri) {
        boolean ret = false;
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (cacheMap.isCached(uri)) {
                String path = cacheMap.getFilePath(uri);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        FileDeleter task = new FileDeleter(new FileDeleter.Listener() {
                            @Override
                            public void onDeleted(boolean success) {
                                // Runs after the FileDeleter finishes. Success clears the cached
                                // flag, sets READY and broadcasts DELETED; failure broadcasts
                                // ERROR and leaves the item marked cached.
                                if (success) {
                                    // Clear the cached item status
                                    setCached(uri, false);
                                    setStatus(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastFileError(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                        // Returns before the deletion has finished; the outcome is reported only
                        // through the listener's broadcasts.
                        return true;
                    }
                    // The file is already gone, so only clear the cached item status
                    cacheMap.setCached(uri, false);
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                }
                // Also reached when the stored path is empty. The item stays marked cached in that
                // case, yet true is returned.
                ret = true;
            }
        }
        return ret;
    }

}
