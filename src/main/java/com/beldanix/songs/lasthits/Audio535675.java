/*
 * Shows an audio playlist in a RecyclerView, drives playback through a bound AudioService and
 * keeps each track's cache record in step through a bound AudioCacheService. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes each of these; the
 * connection callbacks then reconcile the activity's playlist with the one the service holds and
 * play any pending auto-play track. The playlist is built straight from resource arrays, or, when
 * it is expandable, loaded, expanded and saved by Audio535675_PlaylistManager, whose results come
 * back as broadcasts. The seek bar, the play and pause buttons and the blinking time follow
 * service state only while isPlayingThisPlaylist is true. Context menu groups lead to ringtone
 * setting behind two permission steps, sharing, a track-info dialog and cache operations, and
 * shuffle and repeat modes persist in a named SharedPreferences file.
 */
package com.beldanix.songs.lasthits;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beldanix.songs.lasthits.AudioService.PlaybackState;
import com.beldanix.songs.lasthits.CacheItem.CacheState;
import com.beldanix.songs.lasthits.Playlist.RepeatMode;
import com.beldanix.songs.lasthits.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the player buttons, and as the row click listener and row context
 * menu creator that PlaylistAdapter calls back into.
 */
public class Audio535675 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Position of this class's name in R.array.activity_000_classes, looked up once in onCreate;
     * it stays -1 when the name is absent. The share fallback text passes it to
     * ActivityNameResolver.
     */
    int activityClassIndex = -1;
    /**
     * Last text given to setTrackTitle, even when no title view exists. Several paths compare it
     * with the no_track string to decide whether to overwrite or clear the title, and it is saved
     * in the instance state.
     */
    private String statusText;
    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission step; -1
     * means none is pending.
     */
    private int pendingPermissionRequest = -1;
	/**
	 * Playlist row waiting on the same permission step; reset to -1 together with
	 * pendingPermissionRequest.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so a new message replaces the text on screen instead of
	 * queuing another toast.
	 */
	private Toast toast = null;

    /**
     * Start value for the tint of the main controls; applyThemeColors replaces it with a theme or
     * toolbar text color.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean audioServiceBound = false;
	/**
	 * Set as soon as bindService is called, so onStop unbinds even when the connection has not
	 * been delivered yet, and onStart does not bind twice.
	 */
	private boolean audioServiceBindRequested = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private boolean cacheServiceBindRequested;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; it is consumed once, by the
	 * service connection or by refreshList, and then reset to -1.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;

    /**
     * Vertical scroll of the track-info dialog's ScrollView, saved while the dialog shows and
     * reapplied by onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
	private View trackInfoView;
    /**
     * The trackInfo strings are the contents of dialog 2: showTrackInfo fills them,
     * onPrepareDialog copies them into the views, and they travel through the instance state
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * Item whose information dialog 3 is fetching; it is put in the saved state as a parcelable,
	 * so a recreated activity treats the fetch as still in progress.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running metadata fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	MetadataTask trackInfoTask;
	/**
	 * URI that isNewHtml compares against: a live stream whose URI equals it is shown without a
	 * new fetch. It is volatile, so a write from another thread is seen here.
	 */
	volatile String lastBadHtml;

	/**
	 * Flipped on every blink tick, so the current-time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a refresh spinner requested before the refresh menu item exists; onCreateOptionsMenu
	 * starts it once the item is there.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the playlist comes from the playlist manager instead of straight from resources;
	 * decides the load path in onCreate, the refresh in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	private boolean restorePending;
	private int displayRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu is built with a refresh item, and null again when that item is
	 * removed.
	 */
	private MenuItem refreshMenuItem;
    /**
     * The list shown by this screen. After a connection it can be replaced by the service's own
     * instance when both describe the same playlist, so changes to one are seen by the other.
     */
    private Playlist playlist;

    /**
     * Created without a Looper argument, so it posts to the thread that built the activity;
     * metadata callbacks use it to reach the UI thread.
     */
    private final Handler mainHandler = new Handler();

	private AudioCacheApi queuedCacheStatus;

    private static boolean enabledByDefault = true;
	/**
	 * One resolver shared by all instances and used by isParentReachable.
	 */
	private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Reconciles the activity's playlist with the service's each time the audio service binds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is a LocalBinder whose serviceReference yields the service; the null
			// checks below allow for an empty reference.
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			audioServiceBound = true;

			refreshPlayerUi();

			// A paused track of this playlist makes the current time blink, as the Paused
			// broadcast would.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
				startBlinking();
			}

			// When the service already holds a non-empty copy of this playlist, that instance is
			// adopted here and in the adapter; when it holds none or an empty one, ours is handed
			// over; a different non-empty playlist in the service is left alone.
			if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
						// The resume position and resume flag are cleared at each point where this
						// activity hands a playlist to the service or adopts its copy.
						audioService.resumePosition = 0;
						audioService.setResumePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setResumePlayback(false);
				}
				// A pending auto-play wins over a pending restore; both flags are cleared so
				// refreshList does not start the track a second time.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					restorePending = false;
				} else if (restorePending) {
					playTrack(0);
					restorePending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			audioServiceBound = false;
		}
	};

	/**
	 * Points the cache service at the shared cache file, merges this activity's own file into it,
	 * then starts a sync pass.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheServiceBound = true;

			// Switch the cache service to the shared cache file
			String cacheFilename = "audio_cache.dat";
			// With a loaded cache map and a different current file: with no current file it
			// switches with the flag set to true; otherwise it saves the current file first and
			// switches with false. Without a loaded map it switches with false.
			if (cacheFilename.length() > 0) {
				if (cacheService.cacheMap != null) {
					if (!cacheFilename.equals(cacheService.currentFileName)) {
						if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
							cacheService.setCurrentFile(cacheFilename, true);
						} else {
							cacheService.saveFile(cacheService.currentFileName);
							cacheService.setCurrentFile(cacheFilename, false);
						}
					}
				} else {
					cacheService.setCurrentFile(cacheFilename, false);
				}
			}

			// Merge this activity's own cache file into the shared one
			String activityCacheFilename = "Audio535675_cache.dat";
			// The merge runs only when the activity file exists and is not already the current
			// file; AudioCacheLoader gets the MERGE_AND_DELETE extra.
			if (activityCacheFilename.length() > 0 && !AudioCacheService.isFileNotFound(cacheService, activityCacheFilename)
					&& !activityCacheFilename.equals(cacheService.currentFileName)) {
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.beldanix.songs.lasthits.extra.FILENAME", activityCacheFilename);
				intent.putExtra("com.beldanix.songs.lasthits.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}
			// A new sync task starts on each connection; onStop cancels the running one.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			queuedCacheStatus = null;
		}
	};

	/**
	 * Walks the playlist on a background thread and reconciles each tracked URL's cache record
	 * with the files on storage and with what the service is playing. It returns a Boolean telling
	 * whether any record changed, and onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask {

        @Override
		protected final Object doInBackground(Object[] params) {
			boolean returnValue = false;

			if (playlist != null && cacheService != null) {
                String state = Environment.getExternalStorageState();
				// A read-only mount also counts, because this pass only checks whether cached
				// files exist.
				boolean useExtStorage = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean allowDownloads = NetworkChecker.isDownloadAllowed();

                // With the audio service bound, the full pass runs; without it, only the file
                // checks in the else branch run.
                if (audioService != null) {
                    boolean isSelectedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist is playing, isSelectedPlaylist is false and the
					// now-playing checks below short-circuit on it.
					AudioItem nowPlayingItem = isSelectedPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();

                    returnValue = false;
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) break;
                        AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
                            String url = audioItem.uri;
							boolean isNowPlaying = false;
							// Tracks match by normalized URI, ignoring case.
							if (nowPlayingItem != null && audioItem.uri != null && nowPlayingItem.uri != null) {
                                String trackKey = AudioItem.normalizeUri(audioItem.uri);
								String nowPlayingKey = AudioItem.normalizeUri(nowPlayingItem.uri);
								isNowPlaying = trackKey.equalsIgnoreCase(nowPlayingKey);
							}
							if (cacheService.isTracked(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
								// A record flagged as downloaded whose file is missing, or whose
								// storage is not mounted, is flagged as not cached, and the change
								// is counted.
								if (cacheItem.downloaded) {
									boolean exists = false;
									if (useExtStorage) {
										if (cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                            String cacheFilename = cacheService.getFilePath(url);
											if (new File(cacheFilename).exists()) exists = true;
										}
									}
									if (!exists) {
										cacheService.setCached(url, false);
										returnValue = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean exists = false;
									if (useExtStorage) {
										if (cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                            String cacheFilename = cacheService.getFilePath(url);
											if (new File(cacheFilename).exists()) exists = true;
										}
									}
									if (exists) {
										cacheService.setCached(url, true);
									} else {
										cacheService.setStatus(url, CacheState.NONE);
									}
									returnValue = true;
								}
                                // A QUEUED record starts its download only when downloads are
                                // allowed and the item is cacheable and not a live stream. A
                                // PLAYING or STREAMING record that is not the now-playing track of
                                // the selected playlist is reset to STOPPED.
                                CacheState cacheState = cacheItem.state;
								if (allowDownloads && cacheState == CacheState.QUEUED) {
									if (audioItem.isCacheable()) {
										if (!audioItem.type.isLiveStream()) {
											cacheService.download(audioItem.uri);
										}
									}
								} else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
									if (!isSelectedPlaylist || !isNowPlaying) {
										cacheService.setStatus(url, CacheState.STOPPED);
										returnValue = true;
									}
								}
							}
							// The now-playing track takes its status from the service: STREAMING
							// or PLAYING while playing, PAUSED while paused; any other state skips
							// the item through continue without counting a change.
							if (isSelectedPlaylist) {
								if (isNowPlaying) {
									if (audioService.isPlaying()) {
										if (audioService.isStreaming()) {
											cacheService.setStatus(url, CacheState.STREAMING);
										} else {
											cacheService.setStatus(url, CacheState.PLAYING);
										}
									} else if (audioService.isPaused()) {
										cacheService.setStatus(url, CacheState.PAUSED);
									} else {
										continue;
									}
									returnValue = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run; continue skips items
					// whose record needed no change, so returnValue stays false for them.
					returnValue = false;
                    int trackCount = playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) break;
                        AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
                            String url = audioItem.uri;
							if (cacheService.isTracked(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									boolean exists = false;
									if (useExtStorage) {
										if (cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                            String cacheFilename = cacheService.getFilePath(url);
											if (new File(cacheFilename).exists()) exists = true;
										}
									}
									if (!exists) {
										cacheService.setCached(url, false);
									} else {
										continue;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean exists = false;
									if (useExtStorage) {
										if (cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                            String cacheFilename = cacheService.getFilePath(url);
											if (new File(cacheFilename).exists()) exists = true;
										}
									}
									if (exists) {
										cacheService.setCached(url, true);
									} else {
										cacheService.setStatus(url, CacheState.NONE);
									}
								} else {
									continue;
								}
								returnValue = true;
							}
						}
					}
				}
			}
			return returnValue;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task skips the redraw; onStop cancels it before unbinding.
			if (isCancelled()) return;
            Boolean dataChanged = (Boolean)result;
			if (dataChanged) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the results of the load, expand and save requests sent to
	 * Audio535675_PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.beldanix.songs.lasthits.Audio535675.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// changeItem is worked out before the playlist is replaced: true when the service
				// has no playlist or holds the same playlist as the old one. The modes come from
				// preferences, so the loaded list takes the user's current modes.
				boolean changeItem = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio535675_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					// A loaded list is saved again here; an expanded one is not, because
					// expandPlaylist asks the manager to save after expanding.
					savePlaylist();
					if (changeItem) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.beldanix.songs.lasthits.Audio535675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A saved playlist that could not be loaded is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.beldanix.songs.lasthits.Audio535675.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean changeItem = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio535675_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					if (changeItem) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// The refresh spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("com.beldanix.songs.lasthits.Audio535675.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.beldanix.songs.lasthits.Audio535675.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.beldanix.songs.lasthits.PlaylistManager.extra.STATUS");
				// A missing status is ignored; a name that is not a PlaylistStatus constant makes
				// valueOf throw IllegalArgumentException.
				if (statusString == null) return;
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Updates the player controls from AudioService broadcasts, but only while the service is
	 * playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;

            if ("com.beldanix.songs.lasthits.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.beldanix.songs.lasthits.extra.STATE");
                // The STATE extra must name a PlaybackState constant; valueOf throws when it is
                // missing or unknown.
                PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the pause button, stops the blink and resets the seek bar
					// and time to the start.
					case Preparing:
					    if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Stopped:
					    // onStop drops the seekBar reference, so it is looked up again before use.
					    if (seekBar == null) {
					        seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
                        // The title is cleared unless it already shows the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
						break;
					default:
						break;
				}
                // Rows are redrawn after every state change so their indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.beldanix.songs.lasthits.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // refreshPlayerUi sets from getDuration.
                    int position = intent.getIntExtra("com.beldanix.songs.lasthits.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.beldanix.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.beldanix.songs.lasthits.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; while the service is stopped, any
                // other title already on screen is cleared instead of replaced.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.beldanix.songs.lasthits.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.beldanix.songs.lasthits.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.beldanix.songs.lasthits.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.beldanix.songs.lasthits.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.beldanix.songs.lasthits.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

    /**
     * Negative positions are ignored, which covers RecyclerView.NO_POSITION (-1).
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id chooses the action and the item id carries the row position, which
     * onContextItemSelected reads back. Group 6 (track info) appears only for a row with an item,
     * and group 1 (ringtone) only on a device with telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
			if (ringtoneMenuEnabled && hasTelephony()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);

        }
    }

	/**
	 * Dispatches by group id with the row position taken from the item id. An item id of -1 goes
	 * to the superclass; each case that breaks out of the switch, such as a disabled group or a
	 * missing item, still returns true, so the selection counts as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem audioItem;
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		switch (groupId) {
			// Groups 1 to 3 pass through two gates: WRITE_SETTINGS first, through the settings
			// screen when needed, then the storage permission inside setRingtoneWithPermission.
			case 1:
				if (!ringtoneMenuEnabled) break;
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(1, position);
				} else {
					setRingtoneWithPermission(1, position);
				}
				return true;
			case 2:
				if (!notificationMenuEnabled) break;
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(2, position);
				} else {
					setRingtoneWithPermission(2, position);
				}
				return true;
			case 3:
				if (!alarmMenuEnabled) break;
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(3, position);
				} else {
					setRingtoneWithPermission(3, position);
				}
				return true;
			case 4: {
				if (!shareMenuEnabled) break;
				Intent trackIntent = null;
				String shareMessage = null;
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// The share text comes from describeNowPlaying; the activity name is used
						// when it is empty.
						shareMessage = describeNowPlaying(audioItem);
						if (shareMessage.length() == 0) {
							shareMessage = getString(R.string.listening_to, ActivityNameResolver.getActivityName(this, activityClassIndex));
						}
						trackIntent = new Intent("android.intent.action.SEND");
						trackIntent.setType("text/plain");
						trackIntent.putExtra("android.intent.extra.TEXT", shareMessage);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (trackIntent != null) {
					startActivity(trackIntent);
					return true;
				}
				break;
			}
			case 6:
				if (playlist == null) break;
				audioItem = playlist.getItem(position);
				if (audioItem == null) break;
				// showDialog(3) leads to onPrepareDialog, which starts the fetch for
				// gettingTrackInfoItem.
				gettingTrackInfoItem = audioItem;
				showDialog(3);
				break;
			case 11: {
				// Download the track and play it when the download is done
				if (playlist == null) break;
				audioItem = playlist.getItem(position);
				if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) break;
				// Separate request codes keep the two PendingIntents distinct. The play intent
				// carries the row index, playlist id, manager prefix and a PendingIntent that
				// loads the saved playlist file, so the service can start playback once the
				// download ends.
				int requestCode = RequestCodeGenerator.next();
				Playlist currentPlaylist = playlist;
				String title = audioItem.title;
				Intent playIntent = new Intent("com.beldanix.songs.lasthits.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.beldanix.songs.lasthits.extra.TRACK_INDEX", position);
				playIntent.putExtra("com.beldanix.songs.lasthits.extra.PLAYER_TYPE", 0);
				if (currentPlaylist != null) {
					playIntent.putExtra("com.beldanix.songs.lasthits.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				playIntent.putExtra("com.beldanix.songs.lasthits.extra.PLAYLIST_MANAGER_PREFIX", Audio535675_PlaylistManager.getPrefsName());
				if (title != null && !title.isEmpty()) {
					playIntent.putExtra("com.beldanix.songs.lasthits.extra.TITLE", title);
				}
				Intent loadIntent = Audio535675_PlaylistManager.createLoadIntent(this, "Audio535675_playlist.json");
				playIntent.putExtra("com.beldanix.songs.lasthits.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
				PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
				if (autoplayIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
				// A bound cache service is called directly; otherwise the same request goes out as
				// a DOWNLOAD intent that starts the service.
				if (cacheService != null) {
					cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
				} else {
					Intent downloadIntent = new Intent("com.beldanix.songs.lasthits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.beldanix.songs.lasthits.extra.FROM_URI", audioItem.uri);
					downloadIntent.putExtra("com.beldanix.songs.lasthits.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.beldanix.songs.lasthits.extra.AUTOPLAY_INTENT", autoplayIntent);
					startService(downloadIntent);
				}
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case 12: {
				if (playlist == null) break;
				audioItem = playlist.getItem(position);
				if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) break;
				// Group 12 downloads without autoplay, directly or through a DOWNLOAD intent,
				// under the same cacheable and non-live checks as group 11.
				if (cacheService != null) {
					cacheService.download(audioItem.uri);
					return true;
				}
				Intent downloadIntent = new Intent("com.beldanix.songs.lasthits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.beldanix.songs.lasthits.extra.FROM_URI", audioItem.uri);
				downloadIntent.putExtra("com.beldanix.songs.lasthits.extra.AUTOPLAY", false);
				startService(downloadIntent);
				return true;
			}
			case 13: {
				// Cancel a queued or running download
				if (playlist == null || cacheService == null) break;
				audioItem = playlist.getItem(position);
				if (audioItem == null) break;
				AudioCacheService service = cacheService;
				String uri = audioItem.uri;
				// Only QUEUED or DOWNLOADING records are cancelled; the cancel intent to
				// FileDownloader carries the URI, the current time and the current cache file
				// name.
				if (service.cacheMap != null && uri != null && uri.length() > 0) {
					CacheState cacheState = service.getCacheItem(uri).state;
					if (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING) {
						Intent cancelIntent = new Intent("com.beldanix.songs.lasthits.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
						cancelIntent.putExtra("com.beldanix.songs.lasthits.extra.FROM_URI", uri);
						cancelIntent.putExtra("com.beldanix.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis());
						cancelIntent.putExtra("com.beldanix.songs.lasthits.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
						service.startService(cancelIntent);
						return true;
					}
				}
				break;
			}
			// Groups 14 and 15 both play the row.
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause and stop act only on the row that is the current track of the playlist the
				// service holds.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.resumePosition = 0;
					audioService.setResumePlayback(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.resumePosition = 0;
					audioService.setResumePlayback(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 18: {
				// Rewind the track to its start
				if (audioService == null || playlist == null) break;
				// For the current track of the service's playlist this seeks the service to 0 and
				// clears the saved progress; for any other row it only clears the saved progress,
				// which needs the cache service. A change redraws the list.
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.resumePosition = 0;
					audioService.setResumePlayback(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getTrackUri(position), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getTrackUri(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// Group 19 deletes the cached file, directly or through a DELETE intent when the cache
			// service is not bound.
			case 19: {
				if (playlist == null) break;
				audioItem = playlist.getItem(position);
				if (audioItem == null) break;
				if (cacheService != null) {
					cacheService.deleteCachedFile(audioItem.uri);
					return true;
				}
				Intent deleteIntent = new Intent("com.beldanix.songs.lasthits.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.beldanix.songs.lasthits.extra.FROM_URI", audioItem.uri);
				startService(deleteIntent);
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio535675_activity_title);
    }

	@Override
	protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
        return false;
    }

	/**
	 * The same array onCreate searches to find activityClassIndex.
	 */
	@Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isDetailActivity() {
        return false;
    }

	@Override
	protected boolean isParentReachable() {
        // Uses the shared static resolver with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * Request code 50 returns from the system write-settings screen started by
	 * requestWriteSettingsPermission. The result code is not used: canWrite is checked again, and
	 * when granted the pending group and row go on to the storage permission step; when denied the
	 * pending request is dropped. The superclass always sees the result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case 50:
				boolean grantedWriteSettings = canWriteSettings();
				if (!grantedWriteSettings) {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				} else if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts it at the playlist's current index, or 0
	 * without a playlist. Pause and stop go to the service. Prev and next go to the service only
	 * when it plays this playlist; otherwise they move the list's selection locally and redraw
	 * without playing.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int viewId = view.getId();
		if (viewId == R.id.play) {
			// Play button
			if (audioService == null) return;
            audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.beldanix.songs.lasthits.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.beldanix.songs.lasthits.extra.PLAYER_TYPE", 0);
			startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
        } else if (viewId == R.id.pause) {
			// Pause button
			if (audioService == null) return;
			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);

        } else if (viewId == R.id.stop) {
			// Stop button
			if (audioService == null) return;
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);

        } else if (viewId == R.id.prev) {
			// Prev button
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			// Next button
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.TrackAdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Shuffle button
			ShuffleMode mode = getShuffleMode();
			// Tapping shuffle toggles between SEQUENTIAL and SHUFFLE.
			if (mode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Repeat button
			RepeatMode mode = getRepeatMode();
			// Tapping repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
			switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

    /**
     * Builds the controls and list, restores saved dialog and flag state, reads the auto-play
     * extra, then gets the playlist: from resources, by asking the manager to load it, or by
     * waiting for a load already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio535675_activity_title);
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// The inflated controls keep the id set in their own layout.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// The play and pause references are kept in fields because updatePlayPauseButtons swaps
		// their visibility.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The layout must contain R.id.recycler, since this and later calls use it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class by full name: with package "a.b" and class "a.b.X", an array entry "X"
        // at position 2 gives index 2.
        if (activityClassIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String activityClass = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int n = classNames.length;
            int index = -1;
            for (int i=0;i<n;++i) {
                if (activityClass.equals(packagePrefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityClassIndex = index;
        }

		boolean restoreTrackInfo = false;
        // The keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoreTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored item means a fetch was running, so the playlist load below also gets a
			// max age of 0.
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				restoreTrackInfo = true;
			}
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
		Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        restorePending = false;

        // While the manager is already loading or expanding no new request is sent; its result
        // broadcast delivers the playlist.
        boolean isLoading = Audio535675_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoading) {
			playlistExpandable = Playlist.isExpandable(this);
			// Expandable playlists load the saved JSON file through the manager, normally with a
			// max age of one day.
			if (playlistExpandable) {
                needRefreshAction = true;
                // When the track-info dialog is open or being restored, 0 is passed as the max age
                // instead.
                long maxAge = !showingTrackInfo && !restoreTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
			} else {
				// A playlist that is not expandable is built straight from the four resource
				// arrays and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio535675/playlist_976581_833090_535675";
				builder.source = Playlist.PlaylistBuilder.BuilderSource.RESOURCES;
				Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio535675_track_files), resources.getStringArray(R.array.Audio535675_track_titles), resources.getStringArray(R.array.Audio535675_track_descriptions), resources.getStringArray(R.array.Audio535675_track_types));
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
                playlist = builder.build();
				refreshList();
			}
		} else {
			// On first creation the flags are worked out here; a recreated activity already read
			// them from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			}
			// The spinner is requested now; if the menu is not built yet, startRefreshAnimation
			// records it for later.
			if (Audio535675_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Makes the volume keys change the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Load a banner ad into the content ad layout
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);

		// Record the display rotation at startup
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 means no text color was given, so the toolbar theme supplies it.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track information and dialog 3 is the progress dialog shown while it is
	 * fetched. OK and cancel on dialog 2 both clear showingTrackInfo, so a later save does not
	 * restore the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
				break;
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch, forgets the item and removes
				// dialog 3, so the next showDialog(3) builds it again.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = pd;
				break;
			default:
                dialog = super.onCreateDialog(id);
                break;
		}
		return dialog;
	}

	/**
	 * The share item is shown when there is room or removed; the refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested earlier starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
	}

	/**
	 * Cancels any metadata fetch and drops the service reference; the binding itself was already
	 * released in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
	}

	/**
	 * goto_current_track only shows the no_current_track toast. Refresh saves the scroll position
	 * and current track before expanding. The shuffle items and repeat items without a playlist
	 * leave handled false, so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				handled = true;
				savePlaybackState();
				expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist == null) break;
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
				break;
			case R.id.repeat_mode_single:
				if (playlist == null) break;
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist == null) break;
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			case R.id.share:
				// Share text prefers the service's now-playing text plus the URI of a remote item,
				// then the playlist's current item, and falls back to the activity name.
				String msg = "";
				if (audioService != null && audioService.isReady()) {
	                String s = audioService.getNowPlayingText();
	                if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
	                    msg = getString(R.string.listening_to, s);
	                }
	                AudioItem ai = audioService.getCurrentItem();
	                if (ai != null && ai.isRemote()) {
	                    if (msg.length() > 0) msg = msg + " ";
	                    msg = msg + ai.uri;
	                }
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem ai = playlist.getCurrentItem();
					msg = describeNowPlaying(ai);
				}
                if (msg.length() == 0) {
                	msg = getString(R.string.listening_to, ActivityNameResolver.getActivityName(this, activityClassIndex));
                }
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", msg);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position and track in the activity's own preferences on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields on each show; each optional section, meaning
	 * its heading, divider line and text, is hidden when its field is empty. Dialog 3 starts the
	 * fetch that later fills those fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (!showingTrackInfo || trackInfoView == null) return;
			TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				String s = "";
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					s = trackInfoTitle;
				} else {
					s = getString(R.string.track_has_no_title);
				}
				titleView.setText(s);
			}
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
					// Get ScrollView and set scroll position
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the dialog lays out its text;
						// scrolling before layout would have no height to move through.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}
		} else if (id == 3) {
			AudioItem item = gettingTrackInfoItem;
			// Without an item, NoTrackInfoAction is posted instead of fetching.
			if (item == null) {
				if (mainHandler != null) {
					mainHandler.post(new NoTrackInfoAction(this));
				}
				return;
			}
			// A live stream whose URI equals lastBadHtml gets TrackResult.empty() at once; any
			// other stream starts a StreamMetadataTask.
			if (item.type.isLiveStream()) {
				if (!isNewHtml(item.uri)) {
					showTrackInfo(item, TrackResult.empty());
					return;
				}
				gettingTrackInfoItem = item;
                TrackResultCallback callback = new TrackResultCallback(this, item);
                StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
				trackInfoTask = metadataTask;
				metadataTask.execute(new String[] { item.uri });
			} else {
				gettingTrackInfoItem = item;
                TrackInfoLoadedCallback trackInfoLoadedCallback = new TrackInfoLoadedCallback(this, item);
				if (item.isAsset()) {
					AssetMetadataTask assetTask;
                    trackInfoTask = assetTask = new AssetMetadataTask(trackInfoLoadedCallback);

                    // An asset URI is resolved under the playlist's audio folder: URI "a.mp3" with
                    // folder "music" opens "music/a.mp3". An IOException clears the fetch state
                    // and posts AssetLoadFailedAction.
                    try {
                        String assetName = item.uri;
                        String audioFolder = playlist.audioFolder;
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            assetName = audioFolder + "/" + assetName;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(assetName);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						if (mainHandler != null) {
							mainHandler.post(new AssetLoadFailedAction(this, item));
						}
					}
				} else {
					// Any other item is fetched over HTTP by its URI.
					HttpMetadataTask httpTask = new HttpMetadataTask(trackInfoLoadedCallback);
					trackInfoTask = httpTask;
					httpTask.execute(new String[] { item.uri });
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the modes stored in preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				int modeItemId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleSubMenu.findItem(modeItemId);
				if (modeItem != null) modeItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				int modeItemId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ALL_TRACKS:
						modeItemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						modeItemId = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem modeItem = repeatSubMenu.findItem(modeItemId);
				if (modeItem != null) modeItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the context menu groups passed as requestCode: ringtone,
	 * notification sound and alarm sound.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty array, as when the request is interrupted, counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
		}
		// The pending request is cleared whatever the result, so a later settings result does not
		// replay it.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists are refreshed on return. An EXPANDED status expands again, and a
	 * SAVED one reloads with a one-day max age.
	 */
	@Override
	protected void onRestart() {
        super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio535675_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
        }
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onResume() {
        super.onResume();

    }

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll position is written only while dialog 2 shows; otherwise the key is absent and
	 * onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// Save scroll position
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service and AudioCacheService and registers the three local receivers.
	 * onStop undoes each of these.
	 */
	@Override
	protected void onStart() {
        // The audio bind is skipped while a bind is already requested. Receivers are registered
        // only when null; onStop unregisters and nulls them, so each start registers fresh ones.
        // refreshPlayerUi runs before the services connect and shows the idle state until then.
        super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!audioServiceBound && !audioServiceBindRequested) {
			audioServiceBindRequested = true;
            Intent intent = new Intent("com.beldanix.songs.lasthits.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.beldanix.songs.lasthits.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			cacheServiceBindRequested = true;
			bindService(new Intent("com.beldanix.songs.lasthits.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.beldanix.songs.lasthits.broadcast.STATE_CHANGED");
			iFilter.addAction("com.beldanix.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.beldanix.songs.lasthits.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.beldanix.songs.lasthits.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.beldanix.songs.lasthits.broadcast.ERROR");
			iFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(this.audioServiceReceiver, iFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.beldanix.songs.lasthits.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.beldanix.songs.lasthits.SetRingtoneService.ERROR");
			iFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(this.setRingtoneReceiver, iFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.beldanix.songs.lasthits.Audio535675.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.beldanix.songs.lasthits.Audio535675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.beldanix.songs.lasthits.Audio535675.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.beldanix.songs.lasthits.Audio535675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.beldanix.songs.lasthits.Audio535675.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(this.playlistManagerReceiver, iFilter);
			}
		}
		refreshPlayerUi();
    }

	/**
	 * An expandable playlist is saved unless the manager is already saving or expanding. The sync
	 * task is cancelled before the cache service is unbound, and the seekBar and title references
	 * are dropped, so they are looked up again after the next start.
	 */
	@Override
	protected void onStop() {
        super.onStop();
		if (playlistExpandable && !Audio535675_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
		if (audioServiceBound || audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }
        if (cacheServiceBound || cacheServiceBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
		stopRefreshAnimation();
	}

	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int primaryTextColor) {
		if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(primaryTextColor);
	}

    @Override
    protected void onUserLeaveHint()	{
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Redraws the player from the service; needs the seek bar in the layout and does nothing
     * without it. When the service plays this playlist and is ready, the maximum is the duration,
     * a position or duration of -1 shows as "0:00", and while playing progressUpdater ticks every
     * second. Otherwise it shows the idle state.
     */
    final void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isReady()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when no title view is cached yet, no status is
                    // set, or the status is the placeholder, so a title set by a broadcast is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String text = null;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    position = audioService.getDuration();
                    text = position != -1 ? TimeFormatter.format(position) : "0:00";
                    setTotalTimeText(text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call; a user drag updates the time text and seeks
                // the service only while it plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * May be called from a metadata callback, so the dialog work is posted to mainHandler. A null
     * result or the TrackResult.empty() instance gives the item title only; otherwise the song
     * title goes under it after a blank line, and the stream block lists online status, current
     * and unique listeners, peak, maximum and bitrate, one per line.
     */
    final void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (result == null || result == TrackResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        }
                        trackInfoShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners,
                                result.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are cleared, so their sections stay hidden in the
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The fetch is over: no task runs.
     */
    final void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    final void clearGettingTrackInfoItem() {
        gettingTrackInfoItem = null;
    }

    /**
     * New info starts at the top; onPrepareDialog fills the views from the fields.
     */
    final void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Caches the view on first use; onStop does not clear this cache.
     */
    final void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    final void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the compare logic elsewhere
     * still sees the latest text.
     */
    void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

	/**
	 * The primary color comes from the argument, or from the toolbar theme when it is -1; the
	 * secondary color comes from the toolbar theme, with the primary as its base. The primary
	 * tints the buttons, title and times; the secondary tints the shuffle and repeat indicators,
	 * which the mode icon updates recolor.
	 */
	final void applyThemeColors(int primaryTextColor) {
		if (primaryTextColor != -1) {
            primaryIconColor = primaryTextColor;
		} else {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
                primaryIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
			}
		}
        secondaryIconColor = primaryIconColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), primaryIconColor);
        }
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryIconColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryIconColor);
		}
		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryIconColor);
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE does not.
	 */
	final boolean hasTelephony() {
	    TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Sets the index on the activity's playlist, but reads the item through the adapter's
	 * playlist; playback starts only when that item exists and the service is bound.
	 * trackTitleView is dropped so setTrackTitle looks it up again. With no binding the play
	 * intent is also used to bind, otherwise the player UI is redrawn at once.
	 */
	final void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null) : null;
		if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
            audioService.setResumePlayback(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.beldanix.songs.lasthits.extra.TRACK_INDEX", trackIndex);
			startService(intent);
            trackTitleView = null;
			if (!audioServiceBound) {
				audioServiceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when playing and the service
	 * plays this playlist.
	 */
	final void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton)this.findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
     * primary color; OFF and any other mode show the plain icon in the secondary color.
     */
    final void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
                case ALL_TRACKS:
					repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
                case OFF:
					repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

    /**
     * SHUFFLE keeps the current drawable and only recolors it to the primary color; other modes
     * show the shuffle icon in the secondary color.
     */
    final void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Reads the mode from app preferences, defaulting to SEQUENTIAL; the playlist, the service and
     * then SEQUENTIAL are used only when no mode comes from preferences. A stored string that is
     * not a constant name makes valueOf throw.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            shuffleMode = ShuffleMode.valueOf(appPrefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the default.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            repeatMode = RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * With title "Song", artist "A" and album "B" the text is "Song (A, B)"; a remote item appends
     * a space and its URI. Without a title the URI is used, or an empty string. The result is
     * wrapped in the listening_to string.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String msg = (audioItem != null) ? audioItem.title : null;
        if (msg == null || msg.length() <= 0) {
            msg = (audioItem != null) ? audioItem.uri : null;
            if (msg != null && msg.length() > 0) {
                msg = audioItem.uri;
            } else {
                msg = "";
            }
        } else {
            boolean haveArtist = false;
            boolean haveAlbum = false;
            boolean haveYear = false;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            if (artist != null && artist.length() > 0) {
                haveArtist = true;
            }
            if (album != null && album.length() > 0) {
                haveAlbum = true;
            }
            if (year != null && year.length() > 0) {
                haveYear = true;
            }
            if (haveArtist || haveAlbum || haveYear) {
                msg = msg + " (";
                if (haveArtist) {
                    msg = msg + artist;
                    if (haveAlbum) {
                        msg = msg + ", " + album;
                    }
                    if (haveYear) {
                        msg = msg + ", " + year;
                    }
                } else if (haveAlbum) {
                    msg = msg + album;
                    if (haveYear) {
                        msg = msg + ", " + year;
                    }
                } else if (haveYear) {
                    msg = msg + year;
                }
                msg = msg + ")";
            }
            if (audioItem.isRemote()) {
                if (msg.length() > 0) msg = msg + " ";
                msg = msg + audioItem.uri;
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * Stores the first fully visible row (-1 becomes 0) and, with a playlist, its player state and
     * current index; commit writes synchronously before the activity goes on.
     */
    private void savePlaybackState() {
        if (layoutManager == null) return;
        int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItemPosition == -1) firstVisibleItemPosition = 0;
        SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItemPosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * One named preferences file holds the shuffle and repeat modes, separate from the activity
     * preferences used for list position.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.beldanix.songs.lasthits.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reschedules itself every 1000 ms while the service is playing; it stops once playback stops,
     * or once the service or seek bar reference is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Before Android M, writing system settings needs no runtime grant, so this returns true.
     */
    final boolean canWriteSettings() {
        boolean canWriteSettings = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	/**
	 * Stores the pending group and row, then asks the user before opening the system
	 * write-settings screen.
	 */
	final void requestWriteSettingsPermission(int pendingRequest, int trackIndex) {
		pendingPermissionRequest = pendingRequest;
		pendingTrackIndex = trackIndex;
		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The positive button opens the system write-settings screen for this package with
				// request code 50. The negative button, any other button, or cancelling clears the
				// pending request.
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent action = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						action.setData(Uri.parse("package:com.beldanix.songs.lasthits"));
						Audio535675.this.startActivityForResult(action, 50);
						break;
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(msg, onClickListener, onCancelListener);
	}

	/**
	 * The same click listener serves both buttons, so its which argument tells them apart.
	 */
	final void showPermissionDialog(String message, DialogInterface.OnClickListener onPositiveClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onPositiveClickListener);
        builder.setNegativeButton(android.R.string.cancel, onPositiveClickListener);
		AlertDialog dialog = builder.setOnCancelListener(onCancelListener).create();
		dialog.show();
	}

	/**
	 * Second gate, for WRITE_EXTERNAL_STORAGE. The group number doubles as the permission request
	 * code, which onRequestPermissionsResult maps to a ringtone type. With the permission already
	 * granted the service starts at once and the pending request is cleared; a rationale dialog
	 * shows first when the system asks for one.
	 */
	final void setRingtoneWithPermission(int pendingRequest, int trackIndex) {
		pendingPermissionRequest = pendingRequest;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button goes on to the system request. Any other button,
						// or cancelling, drops the pending request.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio535675.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(msg, onClickListener, onCancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequest);
			}
		} else {
			switch (pendingRequest) {
				case 1:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Null or empty messages show nothing.
	 */
	final void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
	}

	/**
	 * Puts a ProgressBar in the refresh item's place; without the item the request is remembered
	 * in startProgressWhenReady.
	 */
	final void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	final void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(null);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * The playlist goes to the manager through its static setCurrentPlaylist, not in the intent,
	 * before the SAVE request is started.
	 */
	final void savePlaylist() {
        Intent intent = new Intent("com.beldanix.songs.lasthits.Audio535675.PlaylistManager.action.SAVE", null, this, Audio535675_PlaylistManager.class);
		intent.putExtra("com.beldanix.songs.lasthits.PlaylistManager.extra.FILENAME", "Audio535675_playlist.json");
		Audio535675_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The builder gets no tracks; the manager receives the four resource array ids, builds the
	 * tracks, and saves to the JSON file after expanding. The spinner runs until the EXPANDED or
	 * ERROR broadcast.
	 */
	final void expandPlaylist() {
        Intent intent = new Intent("com.beldanix.songs.lasthits.Audio535675.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio535675_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio535675/playlist_976581_833090_535675";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio535675_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.beldanix.songs.lasthits.PlaylistManager.extra.FILES_RES_ID", R.array.Audio535675_track_files);
		intent.putExtra("com.beldanix.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio535675_track_titles);
		intent.putExtra("com.beldanix.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio535675_track_descriptions);
		intent.putExtra("com.beldanix.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio535675_track_types);
		intent.putExtra("com.beldanix.songs.lasthits.PlaylistManager.extra.FILENAME", "Audio535675_playlist.json");
		intent.putExtra("com.beldanix.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then scrolls to the row saved by
	 * savePlaybackState. With a bound service, a pending auto-play track plays only when the
	 * service is stopped, or paused on a different playlist: with index 3 and the service paused
	 * on this playlist nothing starts, but the index is still cleared.
	 */
	final void refreshList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
		}
        SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);
        if (appPrefs != null) {
            int firstVisibleItemPosition = appPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItemPosition);
            }
        }
        if (playlist == null || audioService == null) return;
        boolean changeItem = autoPlayTrackIndex < 0;
        if (changeItem) {
			boolean samePlaylist = false;
			if (restorePending) {
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				restorePending = false;
			}
		} else {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(autoPlayTrackIndex);
			}
			autoPlayTrackIndex = -1;
			restorePending = false;
		}
	}

	/**
	 * Asks the manager to load the saved JSON file, passing the max age in milliseconds.
	 */
	final void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.beldanix.songs.lasthits.Audio535675.PlaylistManager.action.LOAD", null, this, Audio535675_PlaylistManager.class);
		intent.putExtra("com.beldanix.songs.lasthits.PlaylistManager.extra.FILENAME", "Audio535675_playlist.json");
		intent.putExtra("com.beldanix.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// Hands the given playlist to the audio service, keeping the track that is currently playing selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.checkInitialized();
			boolean unchanged = true;
			if (playlist != servicePlaylist) {
				if (playlist != null) {
					Playlist other = playlist;
					if (!EqualityUtils.areEqual(servicePlaylist.name, other.name)
							|| !EqualityUtils.areEqual(servicePlaylist.id, other.id)
							|| !EqualityUtils.areEqual(servicePlaylist.sourcePath, other.sourcePath)
							|| !EqualityUtils.areEqual(servicePlaylist.audioFolder, other.audioFolder)
							|| !EqualityUtils.areEqual(servicePlaylist.shuffleMode, other.shuffleMode)
							|| !EqualityUtils.areEqual(servicePlaylist.loadMode, other.loadMode)
							|| !EqualityUtils.areEqual(servicePlaylist.repeatMode, other.repeatMode)
							|| !EqualityUtils.areEqual(servicePlaylist.ownerClassName, other.ownerClassName)
							|| !EqualityUtils.areEqual(servicePlaylist.items, other.items)
							|| !EqualityUtils.areEqual(servicePlaylist.shuffleOrder, other.shuffleOrder)) {
						unchanged = false;
					}
				} else {
					unchanged = false;
				}
			}
			if (!unchanged) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					index = -1;
					if (currentItem != null) {
						if (newPlaylist.items != null) {
							int size = newPlaylist.items.size();
							for (int i = 0; i < size; i++) {
								if (currentItem.equals(newPlaylist.items.get(i))) {
									index = i;
									break;
								}
							}
						}
						if (index == -1) {
							String uri = currentItem.uri;
							if (newPlaylist.items != null && uri != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
										index = i;
										break;
									}
								}
							}
						}
					}
				}
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.resumePosition = 0;
	}

	/**
	 * A switch to SHUFFLE reshuffles the activity's playlist, and the service's copy takes the
	 * same order when the sizes match or it has no items; otherwise it shuffles on its own. The
	 * mode is stored in app preferences.
	 */
	final void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				boolean copiedOrdering = false;
				if (playlist != null) {
					if (playlist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
						servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						copiedOrdering = true;
					}
				}
				if (!copiedOrdering) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
		    SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage == null || toastMessage.length() <= 0) return;
        showToast(toastMessage);
	}

	/**
	 * The service gets the mode through its setter, the activity's playlist through its field, and
	 * the mode is stored in app preferences.
	 */
	final void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
            playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
		    SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage == null || toastMessage.length() <= 0) return;
        showToast(toastMessage);
	}

    /**
     * The running flag keeps a second call from posting the first tick again.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            BlinkTimer timer = blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.interval);
                timer.running = true;
            }
        }
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it removes the pending tick
     * and leaves the time visible.
     */
    final void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            BlinkTimer timer = blinkTimer;
            timer.handler.removeCallbacks(timer.task);
            timer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Each tick flips the current-time view between visible and invisible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * True while dialog 2 shows; saved and restored so the dialog returns after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * False when the service is unbound or holds a different playlist; the player controls follow
	 * the service only when this is true.
	 */
	final boolean isPlayingThisPlaylist() {
		if (audioService == null) return false;
        return playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

    /**
     * A null URI counts as not new.
     */
    private boolean isNewHtml(String uri) { return uri != null && !uri.equals(lastBadHtml); }

	/**
	 * ringtoneType is the RingtoneManager type: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType) {
		// Only a fully mounted state passes. Read-only storage is refused.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String typeName = getRingtoneTypeName(ringtoneType);
			String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
            AudioItem audioItem = null;
			if (playlist.isValidIndex(trackIndex)) {
				audioItem = playlist.getItem(trackIndex);
			}
            if (audioItem != null) {
                // Live streams cannot be saved as a sound. Without telephony only the ringtone is
                // refused.
                if (audioItem.type.isLiveStream()) {
                    String typeName = getRingtoneTypeName(ringtoneType);
                    String msg = getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony()) {
                    if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.beldanix.songs.lasthits.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.beldanix.songs.lasthits.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                intent.putExtra("com.beldanix.songs.lasthits.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any type other than TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM throws
	 * IllegalArgumentException.
	 */
	String getRingtoneTypeName(int typeId) {
        int typeStringId;
        switch (typeId) {
			case RingtoneManager.TYPE_RINGTONE:
				typeStringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeStringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeStringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + typeId);
		}
		return getString(typeStringId);
	}
}
