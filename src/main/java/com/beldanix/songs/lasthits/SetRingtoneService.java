/*
 * Handles one ringtone request per intent on the IntentService worker thread. onHandleIntent reads
 * the AudioItem and type extras, open picks a source stream, and copy writes it into the public
 * folder for that type. A MediaStore row is then inserted for the file and made the default sound.
 * The result action starts as ERROR and becomes RINGTONE_SET only after a successful insert, so
 * each intent ends in a single broadcast whether or not a step throws an exception.
 */
package com.beldanix.songs.lasthits;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, adds it to MediaStore
 * as that kind of sound and makes it the default for its type. Broadcasts RINGTONE_SET, or ERROR
 * when a step fails, on the LocalBroadcastManager.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.beldanix.songs.lasthits.SetRingtoneService.AUDIO_ITEM";
    /**
     * Optional folder prefix, used only when the item is an asset.
     */
    public static final String AUDIO_FOLDER = "com.beldanix.songs.lasthits.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String RINGTONE_TYPE = "com.beldanix.songs.lasthits.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.beldanix.songs.lasthits.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.beldanix.songs.lasthits.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = ACTION_ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            // A missing type extra means TYPE_RINGTONE. Any value other than ringtone or
            // notification selects the Alarms folder.
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_ALARMS;
            File folder = Environment.getExternalStoragePublicDirectory(directory);
            // If the folder still does not exist afterwards, the FileOutputStream in copy throws
            // and the catch below leads to the ERROR broadcast.
            folder.mkdirs();
            // The file is named after the last segment of the item's URI, so "songs/a.mp3" becomes
            // a.mp3 in the folder. FileOutputStream overwrites an existing file of that name.
            File file = new File(folder, Uri.parse(item.uri).getLastPathSegment());
            copy(open(item, intent.getStringExtra(AUDIO_FOLDER)), file);

            String path = file.getAbsolutePath();
            // Chooses the MediaStore audio table of the storage volume that holds the path.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            // a sound set before from the same file is replaced
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The type is guessed from the file extension alone and is null for an extension the
            // platform does not know.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri newUri = getContentResolver().insert(table, values);
            // A null URI from insert leaves the action as ERROR and the default sound unchanged.
            if (newUri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
                action = ACTION_RINGTONE_SET;
            }
        } catch (Exception e) {
            // Every failure ends here, including a missing AUDIO_ITEM extra, which throws a
            // NullPointerException at item.uri. The broadcast below is still sent.
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        // A receiver's IntentFilter matches this intent only if it lists CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The asset under the audio folder, the downloaded file when there is one, or else the remote file.
     */
    private InputStream open(AudioItem item, String audioFolder) throws IOException {
        // Asset names are relative to the folder: uri "a.mp3" with folder "tracks" opens
        // "tracks/a.mp3". A null or empty folder opens "a.mp3" from the asset root.
        if (item.isAsset()) {
            String assetName = item.uri;
            if (audioFolder != null && !"".equals(audioFolder)) {
                assetName = audioFolder + "/" + assetName;
            }
            return getAssets().open(assetName);
        }
        // Checks the map registered under "audio_cache.dat". A null map, an uncached item or a
        // cached file that is gone from disk all fall through to the network.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isCached(item.uri)) {
            File cached = new File(cache.getFilePath(item.uri));
            if (cached.exists()) return new FileInputStream(cached);
        }
        // openConnection does not connect. getInputStream sends the request, and for HTTP it
        // throws on an error status, which lands in onHandleIntent's catch.
        return new URL(item.uri).openConnection().getInputStream();
    }

    private static void copy(InputStream source, File file) throws IOException {
        // The source is closed here together with the output, so the caller hands ownership of the
        // stream to copy.
        try (InputStream in = source; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
