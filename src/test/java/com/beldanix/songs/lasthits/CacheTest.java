/*
 * Robolectric tests for the audio cache. A local HttpServer serves a fixed 20000-byte body, and
 * AppHost runs the started services, so each test can drive AudioCacheService by intents, by
 * direct calls or through the Audio535675 context menu. The tests then check files on disk, cache
 * entries, the request count and the AudioCache broadcasts collected in got. The path prefix
 * chooses the server's behaviour: /fail answers 500, /page answers with an HTML content type, /cut
 * drops the connection mid-body, and any other path serves audio. setUp builds a fresh server and
 * host for each test, so hits and got start empty.
 */
package com.beldanix.songs.lasthits;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String P = "com.beldanix.songs.lasthits.";
    /**
     * Only its length matters to the server, which declares it as the content length. Downloaded
     * files are compared with it byte for byte.
     */
    private static final byte[] BODY = new byte[20000];

    private final List<String> got = new ArrayList<>();
    /**
     * Counts every request, failed ones included, so a test can show that a download was answered
     * from the cache or never sent.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    private String base;
    private AppHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            hits.incrementAndGet();
            if (path.startsWith("/fail")) {
                ex.sendResponseHeaders(500, -1);
                ex.close();
                return;
            }
            ex.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            boolean cut = path.startsWith("/cut");
            // A length of 0 makes HttpServer send a chunked body. Because the handler throws
            // before close, a /cut client sees the stream end without the final chunk.
            ex.sendResponseHeaders(200, cut ? 0 : BODY.length);
            ex.getResponseBody().write(BODY);
            ex.getResponseBody().flush();
            if (cut) throw new IOException("connection dropped");
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The host is built before registering the receiver because its constructor clears the
        // LocalBroadcastManager instance, and a receiver registered earlier would be lost.
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // An intent matches this filter only if each of its categories is listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the last part of the action is kept, so got reads like ["DOWNLOADED",
                // "ALREADY_IN_CACHE"].
                got.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // Starts the cache service with one action (a save only if changed) and runs what follows
    private void send(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value).putExtra(P + "extra.ONLY_IF_CHANGED", true);
        // Under Robolectric startService only records the intent. pump runs it, along with
        // anything it starts in turn.
        host.app.startService(intent);
        host.pump();
    }

    private int count(String broadcast) {
        return (int) got.stream().filter(broadcast::equals).count();
    }

    private Audio535675 startActivity() {
        // setup() takes the activity through create, start and resume. Pumping lets the services
        // it starts settle, and clearing got leaves each test with only its own broadcasts.
        Audio535675 activity = Robolectric.buildActivity(Audio535675.class).setup().get();
        host.pump();
        got.clear();
        return activity;
    }

    // Adds a remote track to the shown playlist and returns its position
    private int addTrack(String uri) {
        // The returned index is what the context-menu tests pass as the menu item id.
        List<AudioItem> items = Audio535675_PlaylistManager.getCurrentPlaylist().items;
        items.add(new AudioItem(uri, "Remote", null, AudioItem.Type.FILE));
        return items.size() - 1;
    }

    private void select(Audio535675 activity, int group, int position) {
        // The row position goes in as the item id and the action as the group id. The tests below
        // use 11 to download and play, 12 to download, 13 to cancel and 19 to delete.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
    }

    @Test
    public void downloadIntentWritesFileThenReportsAlreadyInCache() throws Exception {
        String url = base + "song.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        File file = new File(cache.getFilePath(url));
        // The file sits directly in the cache map's directory.
        assertEquals(new File(cache.cacheMap.getDirectory()), file.getParentFile());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals(Arrays.asList("DOWNLOADED"), got);
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
        // The service left the foreground once the download ended.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A second request for a cached URL needs no request: hits stays 1, the broadcast is
        // ALREADY_IN_CACHE and the state moves from DOWNLOADED to READY.
        send("DOWNLOAD", "FROM_URI", url);
        assertEquals(Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE"), got);
        assertEquals(1, hits.get());
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).state);
        assertTrue("no download holds the foreground", shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void screenDownloadAndPlayPlaysTheDownloadedFile() {
        // Every data source reports a 1000 ms duration and no preparation delay, so playback can
        // reach Playing without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Audio535675 activity = startActivity();
        String url = base + "a.mp3";
        int position = addTrack(url);
        select(activity, 11, position);
        host.pump();
        String path = cache.getFilePath(url);
        assertTrue(cache.isCached(url) && new File(path).exists());
        AudioService audio = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals(url, audio.getCurrentItem().uri);
        MediaPlayer player = ReflectionHelpers.getField(audio, "player");
        // The player was given the cached file's path, not the remote URL, which shows that
        // playback used the download.
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
    }

    @Test
    public void screenCancelDownloadAndDelete() {
        Audio535675 activity = startActivity();
        String url = base + "b.mp3";
        int position = addTrack(url);
        select(activity, 12, position);
        select(activity, 13, position);
        // On a device the cancel reaches the downloader while the download still waits in its queue
        Intent download = host.shadowApp.getNextStartedService();
        Intent cancel = host.shadowApp.getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        // hits staying at 0 below proves that the cancelled download never sent a request.
        host.service(FileDownloader.class).onStartCommand(cancel, 0, 0);
        host.app.startService(download);
        host.pump();
        String path = cache.getFilePath(url);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(url).state);
        assertFalse(cache.isCached(url) || new File(path).exists());
        assertEquals(0, hits.get());

        // A fresh download after the cancel succeeds, and the delete then removes both the entry
        // and the file. Across the whole test exactly one DOWNLOADED and one DELETED arrive.
        select(activity, 12, position);
        host.pump();
        assertTrue(cache.isCached(url) && new File(path).exists());
        select(activity, 19, position);
        host.pump();
        assertFalse(cache.isCached(url) || new File(path).exists());
        assertEquals(1, count("DOWNLOADED"));
        assertEquals(1, count("DELETED"));
    }

    @Test
    public void saveOnlyIfChangedThenLoadGivesTheSameEntries() throws Exception {
        String url = base + "x.mp3";
        // Makes c.dat the current file before any save. Nothing exists on disk for it yet.
        cache.setCurrentFile("c.dat", false);
        host.pump();
        File saved = host.app.getFileStreamPath("c.dat");
        send("SAVE_CACHE", "FILENAME", "c.dat");
        // With ONLY_IF_CHANGED and no entry changed, the save writes no file.
        assertFalse("nothing changed, nothing saved", saved.exists());

        cache.cacheMap.setFilePath(url, "/music/x.mp3");
        cache.setCached(url, true);
        cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
        cache.setProgress(url, 1234);
        send("SAVE_CACHE", "FILENAME", "c.dat");
        assertTrue(saved.exists());
        // A third save with nothing changed since the second adds no SAVED broadcast.
        send("SAVE_CACHE", "FILENAME", "c.dat");
        assertEquals(1, count("SAVED"));

        AudioCacheMap held = cache.cacheMap;
        // Switching away to d.dat and back around the load makes the service hold a freshly loaded
        // map, checked by assertNotSame, so the entry read below comes from the file and not from
        // memory.
        cache.setCurrentFile("d.dat", false);
        send("LOAD_CACHE", "FILENAME", "c.dat");
        cache.setCurrentFile("c.dat", false);
        assertNotSame(held, cache.cacheMap);
        CacheItem item = cache.getCacheItem(url);
        assertEquals("/music/x.mp3", item.filename);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(1234, item.position);

        // a change made after a save started, but before its end is reported, waits for the next save
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class), 0, 0);
        Thread.sleep(5);
        // The AudioCacheSaver queued by the SAVE_CACHE command is run by hand, outside pump, so
        // the status change that follows comes after its write.
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(host.shadowApp.getNextStartedService());
        cache.setStatus(url, CacheItem.CacheState.ERROR);
        host.pump();
        send("SAVE_CACHE", "FILENAME", "c.dat");
        // Reading c.dat from disk shows that the follow-up ONLY_IF_CHANGED save still wrote the
        // ERROR state.
        assertEquals(CacheItem.CacheState.ERROR, AudioCacheLoader.load(host.app, "c.dat").getItem(url).state);
    }

    @Test
    public void deleteNeedsNoNetworkAndEndsAfterTheServiceIsGone() {
        String url = base + "d.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        File file = new File(cache.getFilePath(url));
        // With no active network the delete still has to succeed.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertTrue(cache.deleteCachedFile(url));
        // The service is destroyed right after the delete is accepted, and the file is checked
        // only after pumping, so the deletion completes after onDestroy.
        cache.onDestroy();
        host.pump();
        assertFalse(file.exists());
        assertEquals(Arrays.asList("DOWNLOADED", "DELETED"), got);
    }

    @Test
    public void activityMergesItsOwnCacheFileOnBind() throws Exception {
        String url = base + "old.mp3";
        AudioCacheMap own = new AudioCacheMap(null);
        own.setFilePath(url, "/music/old.mp3");
        own.setCached(url, true);
        own.setProgress(url, 42);
        // The map is written as the activity's own cache file before the activity starts.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio535675_cache.dat", 0))) {
            own.write(out);
        }
        startActivity();
        assertTrue(cache.isCached(url));
        assertEquals(42, cache.getCacheItem(url).position);
        // After the merge the entries live in the service's shared map under audio_cache.dat. The
        // activity's file is no longer a registered cache, is removed from disk and is reported as
        // not found.
        assertSame(cache.cacheMap, AudioCacheService.getCache("audio_cache.dat"));
        assertNull(AudioCacheService.getCache("Audio535675_cache.dat"));
        assertFalse(host.app.getFileStreamPath("Audio535675_cache.dat").exists());
        assertTrue(AudioCacheService.isFileNotFound(host.app, "Audio535675_cache.dat"));
    }

    @Test
    public void syncOnBindClearsEntryWhoseFileIsGone() {
        ActivityController<Audio535675> controller = Robolectric.buildActivity(Audio535675.class).setup();
        host.pump();
        String url = base + "gone.mp3";
        addTrack(url);
        // The entry is marked cached with a built path, but no file is ever written there.
        cache.cacheMap.setFilePath(url, cache.cacheMap.buildFilePath(url));
        cache.setCached(url, true);
        // Stopping and starting the activity binds it again. The URL must stay tracked but no
        // longer count as cached, since its file is missing.
        controller.stop();
        controller.start();
        host.pump();
        assertTrue(cache.isTracked(url));
        assertFalse(cache.isCached(url));
    }

    @Test
    public void downloadForAnotherCacheFileIsSavedByTheUpdater() throws Exception {
        String url = base + "other.mp3";
        cache.setCurrentFile("f.dat", false);
        host.pump();
        // The download starts while f.dat is current, and the switch to g.dat happens before pump
        // lets it run. Its result must be saved to f.dat, and the now-current map must not track
        // the URL.
        cache.download(url);
        cache.setCurrentFile("g.dat", false);
        host.pump();
        AudioCacheMap saved = AudioCacheLoader.load(host.app, "f.dat");
        assertTrue(saved.isCached(url));
        assertTrue(new File(saved.getFilePath(url)).exists());
        assertFalse(cache.isTracked(url));
        assertEquals(1, count("DOWNLOADED"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInErrorWithoutFile() {
        // Each server failure mode must end as ERROR, with one ERROR broadcast and no file left.
        // got is cleared for each URL.
        for (String name : new String[] {"fail.mp3", "page.mp3", "cut.mp3"}) {
            String url = base + name;
            got.clear();
            send("DOWNLOAD", "FROM_URI", url);
            assertEquals(name, CacheItem.CacheState.ERROR, cache.getCacheItem(url).state);
            assertEquals(name, Arrays.asList("ERROR"), got);
            assertFalse(name, cache.isCached(url) || new File(cache.getFilePath(url)).exists());
        }
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void mergeKeepsOrDeletesTheFileOfEachEntry() throws IOException {
        List<String> reports = new ArrayList<>();
        // The listener records key, old path and deleted flag for each file the merge reports.
        AudioCacheMap mine = new AudioCacheMap((key, path, deleted) -> reports.add(key + " " + path + " " + deleted));
        File dropped = new File(host.app.getFilesDir(), "dropped.mp3");
        File same = new File(host.app.getFilesDir(), "same.mp3");
        new FileOutputStream(dropped).close();
        new FileOutputStream(same).close();
        // a has a different path on each side, so its old file is deleted and reported. b keeps
        // its own path and cached flag but takes theirs's state. s has the same path on both
        // sides, so its file stays. c exists only in theirs and is added.
        mine.setFilePath("a", dropped.getPath());
        mine.setFilePath("b", "/kept.mp3");
        mine.setCached("b", true);
        mine.setFilePath("s", same.getPath());
        AudioCacheMap theirs = new AudioCacheMap(null);
        theirs.setFilePath("a", "/new.mp3");
        theirs.setState("b", CacheItem.CacheState.QUEUED);
        theirs.setFilePath("s", same.getPath());
        theirs.setProgress("c", 7);
        mine.mergeFrom(theirs);
        assertEquals(Arrays.asList("a " + dropped.getPath() + " true"), reports);
        assertFalse(dropped.exists());
        assertTrue(same.exists());
        assertEquals("/new.mp3", mine.getFilePath("a"));
        assertEquals("/kept.mp3", mine.getFilePath("b"));
        assertTrue(mine.isCached("b"));
        assertEquals(CacheItem.CacheState.QUEUED, mine.getItem("b").state);
        assertEquals(7, mine.getItem("c").position);

        // Setting a state to the value it already has reports nothing, so only the change to
        // DOWNLOADING reaches statusListener.
        List<CacheItem.CacheState> changes = new ArrayList<>();
        mine.statusListener = (key, state) -> changes.add(state);
        mine.setState("b", CacheItem.CacheState.QUEUED);
        mine.setState("b", CacheItem.CacheState.DOWNLOADING);
        assertEquals(Arrays.asList(CacheItem.CacheState.DOWNLOADING), changes);
    }
}
