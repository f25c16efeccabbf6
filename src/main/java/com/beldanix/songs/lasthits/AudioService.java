package com.beldanix.songs.lasthits;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.beldanix.songs.lasthits.Playlist.RepeatMode;
import com.beldanix.songs.lasthits.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Clients bind for the service, send the
 * actions below with startService and follow playback through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public static final String ACTION_PLAY = "com.beldanix.songs.lasthits.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.beldanix.songs.lasthits.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.beldanix.songs.lasthits.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.beldanix.songs.lasthits.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.beldanix.songs.lasthits.audio.action.NEXT";
    public static final String BROADCAST_STATE_CHANGED = "com.beldanix.songs.lasthits.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.beldanix.songs.lasthits.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.beldanix.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.beldanix.songs.lasthits.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.beldanix.songs.lasthits.broadcast.ERROR";
    public static final String EXTRA_TRACK_INDEX = "com.beldanix.songs.lasthits.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.beldanix.songs.lasthits.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.beldanix.songs.lasthits.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.beldanix.songs.lasthits.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.beldanix.songs.lasthits.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.beldanix.songs.lasthits.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.beldanix.songs.lasthits.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.beldanix.songs.lasthits.extra.ERROR_MESSAGE";

    // The running service, for the playlist manager's hand-over. Set in onCreate, cleared in onDestroy.
    private static volatile AudioService instance;

    /**
     * Where the next track starts when resume playback is on. It is used once.
     */
    public int resumePosition;
    private boolean resumePlayback;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private int playerType;

    // The playlist a PLAY waits for while the manager loads it, and the track to play then
    private volatile String wantedPlaylistId;
    private int wantedTrackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        mainHandler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_NOT_STICKY;
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A play for a playlist this service does not hold waits until the manager has loaded it.
            if (loadIntent != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                wantedTrackIndex = index;
                wantedPlaylistId = playlistId;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException ce) {
                    wantedPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) startTrack();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.TrackAdvanceReason.MANUAL)) startTrack();
        }
        return START_NOT_STICKY;
    }

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Runs on the manager's worker thread. The playlist a PLAY waits for goes to the service on
     * the main thread, which then plays the wanted track.
     */
    private static void handOver(final Playlist loaded) {
        final AudioService service = instance;
        if (service == null) return;
        String wanted = service.wantedPlaylistId;
        if (wanted == null || !wanted.equals(loaded.id)) return;
        service.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only the first hand-over of the wanted playlist plays.
                if (!loaded.id.equals(service.wantedPlaylistId)) return;
                service.wantedPlaylistId = null;
                service.setPlaylist(loaded);
                service.play(service.wantedTrackIndex);
            }
        });
    }

    // A paused track asked for again resumes; any other track starts from the beginning.
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) return;
        playlist.setCurrentIndex(index);
        if (state == PlaybackState.Paused && AudioItem.same(playlist.getItem(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            startTrack();
        }
    }

    /**
     * Plays the playlist's current item: an asset from the playlist's audio folder, a downloaded
     * file, or else the URI, prepared asynchronously.
     */
    private void startTrack() {
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        streaming = false;
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        try {
            String path = getCachedPath(currentItem);
            if (currentItem.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.audioFolder + "/" + currentItem.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (path != null) {
                player.setDataSource(path);
            } else {
                // Only a stream listens for onPrepared; a local source is started right after prepare().
                streaming = true;
                player.setOnPreparedListener(this);
                player.setDataSource(currentItem.uri);
                player.prepareAsync();
                return;
            }
            player.prepare();
            onPrepared(player);
        } catch (IOException ioe) {
            fail();
        }
    }

    // The downloaded file of a cacheable item, when the shared cache records it and the file exists
    private static String getCachedPath(AudioItem item) {
        if (!item.isCacheable()) return null;
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache == null || !cache.isCached(item.uri)) return null;
        String path = cache.getFilePath(item.uri);
        return new File(path).exists() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (resumePlayback) {
            resumePlayback = false;
            mp.seekTo(resumePosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    // At a track's end the playlist's rules pick the next one; playback stops when there is none.
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.TrackAdvanceReason.COMPLETED)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    // Stopped goes out before the error, because the Stopped handler clears the title.
    private void fail() {
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.unable_to_play_track, getNowPlayingText())));
    }

    private void pause() {
        if (state != PlaybackState.Playing) return;
        player.pause();
        setState(PlaybackState.Paused);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) playlist.playerState = newState;
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    public PlaybackState getState() {
        return state;
    }

    // Prepared: the player knows its duration and position
    public boolean isReady() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    // True while the current item plays from its URI rather than an asset or a downloaded file
    public boolean isStreaming() {
        return streaming;
    }

    public int getDuration() {
        return isReady() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isReady() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (!isReady()) return;
        player.seekTo(position);
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
    }

    // The item last started, which stays after a stop; null before the first
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    public RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
