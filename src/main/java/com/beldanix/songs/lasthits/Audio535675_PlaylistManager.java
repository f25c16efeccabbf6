/*
 * IntentService that loads, expands and saves playlists on its single worker thread, one intent at
 * a time. Each step records a PlaylistStatus both in a field and in shared preferences, so other
 * components can poll it through readStatus and the is… helpers. Results go out as local
 * broadcasts. The loaded or expanded playlist is kept in a static field that the expand and save
 * actions read, so they need an earlier load or setCurrentPlaylist. A cancel intent is acted on in
 * onStartCommand, which flags the running loader and expander through volatile fields.
 */
package com.beldanix.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.beldanix.songs.lasthits.Playlist.PlaylistExpander.ExpanderState;
import com.beldanix.songs.lasthits.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio535675_PlaylistManager extends IntentService
{
    // Set in onCreate()
    private LocalBroadcastManager broadcastManager;

    // Used for loading and saving playlists
    private volatile Playlist.PlaylistFile fileLoader;
    /**
     * Static, so it stays after this service instance is destroyed and is seen by a later instance
     * and by callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    // Used for expanding playlists
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status written by saveStatus; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent in onStartCommand on the main thread and read on the worker thread.
     * Nothing clears it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;


    /**
     * Creates the service and names its worker thread.
     */
    public Audio535675_PlaylistManager()
    {
        super("Audio535675_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so an old file still loads.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        return new Intent(ACTION_LOAD, null, context, Audio535675_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or FAILED. If the loader
     * ends cancelled or FAILED without throwing, no status is written here and it stays LOADING.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillis )
    {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null)
            try
            {
                // The time is taken before loading, so the age is measured from when the load
                // began.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled() && fileLoader.state != Playlist.PlaylistFile.FileState.FAILED)
                {
                    long ageMillis = now - fileLoader.timestamp;
                    // Example: with a one-day limit of 86,400,000 ms and a file stamped two days
                    // ago, the age exceeds the limit and STALE is saved. A timestamp in the future
                    // gives a negative age and counts as stale too. A limit of 0 or less skips the
                    // check.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                    {
                        saveStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = new Playlist(fileLoader, this);
                    saveStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent makes the playlist current and
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // FileNotFoundException is a subclass of IOException, so this clause must come
                // first to keep NOT_FOUND apart from ERROR_LOADING.
                saveStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it survives process restarts; a missing key gives UNKNOWN.
     */
    static PlaylistStatus readStatus( ContextWrapper context )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.beldanix.songs.lasthits.Audio535675.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS))
        {
            String name = sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    static boolean isExpanding( ContextWrapper context )
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Writes the playlist through PlaylistFile.write into an app-private file. The status moves
     * from SAVING to SAVED or to ERROR_SAVING, each ending with its own broadcast. A null playlist
     * or a null or empty filename is rejected at once.
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        saveStatus(PlaylistStatus.SAVING);
        fileLoader = new Playlist.PlaylistFile(playlist);
        if (fileLoader != null)
        {
            try
            {
                // The file state tracks the write; onDestroy leaves it alone while the status is
                // SAVING, but a cancel intent still marks it CANCELLED.
                fileLoader.state = FileState.RUNNING;
                DataOutputStream dataOut = null;
                try
                {
                    dataOut = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    fileLoader.write(dataOut);
                    fileLoader.state = FileState.FINISHED;
                }
                catch (IOException ioe)
                {
                    fileLoader.state = FileState.FAILED;
                    // Rethrown after marking FAILED so the outer catch records ERROR_SAVING; the
                    // finally block still closes the stream first.
                    throw ioe;
                }
                finally
                {
                    if (dataOut != null)
                    {
                        // Flush sits in try and close in finally, so the stream is closed even
                        // when flushing throws. An exception from either also lands in the outer
                        // catch.
                        try
                        {
                            dataOut.flush();
                        }
                        finally
                        {
                            dataOut.close();
                        }
                    }
                }
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }

            saveStatus(PlaylistStatus.SAVED);
            Intent notifyIntent = new Intent();
            notifyIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notifyIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notifyIntent);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call elsewhere sees the new value as soon as
     * this returns.
     */
    private void saveStatus( PlaylistStatus status )
    {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences("com.beldanix.songs.lasthits.Audio535675.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError( String filename, String playlistId )
    {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(ACTION_BROADCAST_ERROR);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was saved last, so callers save the error status before calling
        // this.
        notifyIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            notifyIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(notifyIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before any intent is handled, so every broadcast in onHandleIntent can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // If a file load is still pending or running...
        if (status != PlaylistStatus.SAVING
                && fileLoader != null
                && (fileLoader.state == FileState.PENDING || fileLoader.state == FileState.RUNNING))
            // Cancel the ongoing operation
            fileLoader.state = FileState.CANCELLED;

        // Expanding is cancelled in any pending or running state, whatever the status.
        if (expander != null && (expander.state == ExpanderState.PENDING || expander.state == ExpanderState.RUNNING))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. A cancel intent reaches its empty branch
     * here only after onStartCommand has already acted on it.
     */
    @Override
    protected void onHandleIntent( Intent intent )
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                saveStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; createLoadIntent sets 0, which turns the
                // check off.
                long p_maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename))
                {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, p_maxAgeMillis);
                    // Cancellation wins over the result: even a loaded playlist is then neither
                    // made current nor broadcast.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                            || (expander != null && expander.isCancelled()))
                    {
                        // If the operation was cancelled, don't do any more work -- just report the cancellation as an error.
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // Did we end up loading a playlist?
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent notifyIntent = new Intent();
                            notifyIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast, so receivers that
                            // call getCurrentPlaylist see it.
                            setCurrentPlaylist(playlist);
                            notifyIntent.putExtra(EXTRA_FILENAME, filename);
                            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(notifyIntent);
                        }
                    }
                    else
                    {
                        final Intent notifyIntent = new Intent();
                        notifyIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed or was cancelled
                        // without throwing.
                        notifyIntent.putExtra(EXTRA_STATUS, status.name());
                        notifyIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notifyIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                saveStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                boolean saveAfterExpanding = false;
                if (playlist != null)
                {
                    playlistId = playlist.id;
                    // All four array ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an unknown id, so callers must send every
                    // one.
                    int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test and may still set the flag; savePlaylist
                    // then rejects it with ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled)
                    {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            final Resources resources = getResources();
                            if (resources != null)
                            {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null)
                                {
                                    String[] files = resources.getStringArray(fileResId);
                                    String[] titles = resources.getStringArray(titleResId);
                                    String[] descriptions = resources.getStringArray(descriptionResId);
                                    String[] trackTypes = resources.getStringArray(trackTypeResId);
                                    // Carry the current playlist's state over to the expanded one
                                    expander.currentIndex = playlist.currentIndex;
                                    expander.shuffleMode = playlist.shuffleMode;
                                    expander.repeatMode = playlist.repeatMode;
                                    expander.currentPosition = playlist.currentPosition;
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after expanding, so a cancel during addTracks or build throws the
                    // result away.
                    if (expander != null && expander.isCancelled())
                    {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null)
                    {
                        // Order: status EXPANDED, AudioService told, current playlist replaced,
                        // broadcast, then an optional save whose own statuses overwrite EXPANDED.
                        saveStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            Intent notifyIntent = new Intent();
                            notifyIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(notifyIntent);
                        }

                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else
                    {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // Reached when nothing is loaded yet; the error broadcast then has no playlist
                    // id.
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist saves SAVING again, or ERROR_SAVING when no playlist is current.
                saveStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            }
        }
    }

    public static String getPrefsName()
    {
        return "com.beldanix.songs.lasthits.Audio535675.PlaylistManager.";
    }

    /**
     * Runs on the main thread before super queues the intent, so a cancel takes effect while the
     * worker is still busy with an earlier intent. stopSelf then asks the service to stop.
     */
    @Override
    public int onStartCommand( Intent intent, int p_flags, int p_startId )
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (fileLoader != null)
                fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, p_flags, p_startId);
    }

    // Preference key holding the last status
    private static final String STATUS = "STATUS";
    // Error broadcast actions
    public static final String ACTION_BROADCAST_ERROR = "com.beldanix.songs.lasthits.Audio535675.PlaylistManager.broadcast.ERROR";

    // Actions handled by the service
    public static final String ACTION_LOAD = "com.beldanix.songs.lasthits.Audio535675.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.beldanix.songs.lasthits.Audio535675.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.beldanix.songs.lasthits.Audio535675.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.beldanix.songs.lasthits.Audio535675.PlaylistManager.action.CANCEL";
    // Actions of the local broadcasts sent by the service
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.beldanix.songs.lasthits.Audio535675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.beldanix.songs.lasthits.Audio535675.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.beldanix.songs.lasthits.Audio535675.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.beldanix.songs.lasthits.Audio535675.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // Keys of the extras in the received and broadcast intents
    public static final String EXTRA_STATUS = "com.beldanix.songs.lasthits.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.beldanix.songs.lasthits.PlaylistManager.extra.FILENAME";
    /**
     * A long number of milliseconds; see onHandleIntent for the default and for 0.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.beldanix.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.beldanix.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.beldanix.songs.lasthits.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.beldanix.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.beldanix.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.beldanix.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.beldanix.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

}
