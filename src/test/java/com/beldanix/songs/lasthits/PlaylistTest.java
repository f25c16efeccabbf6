/*
 * Exercises Audio535675_PlaylistManager, Playlist and its PlaylistExpander under Robolectric,
 * mostly by sending intents to the manager and recording each local broadcast it sends. setUp
 * registers one receiver for all five manager broadcast actions and turns each into an "ACTION
 * STATUS" string in events, so tests compare whole broadcast sequences. Some tests start the real
 * activity and check the list its adapter shows; others drive the manager, the expander against a
 * local HTTP server, or the playlist's next and previous logic directly. The saved file lives in
 * the app's files directory, and the stored status is read through readStatus.
 */
package com.beldanix.songs.lasthits;

import static com.beldanix.songs.lasthits.Audio535675_PlaylistManager.*;
import static com.beldanix.songs.lasthits.PlaylistStatus.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.beldanix.songs.lasthits.Playlist.PlaylistExpander;
import com.beldanix.songs.lasthits.Playlist.RepeatMode;
import com.beldanix.songs.lasthits.Playlist.ShuffleMode;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Filename sent with every manager intent; saved() points at the same name in the files
     * directory.
     */
    private static final String FILE = "Audio535675_playlist.json";
    private static final List<String> TITLES = Arrays.asList("First Tone", "Second Tone", "Third Tone", "Fourth Tone");
    // Each manager broadcast, with its status extra or else the status when it arrives
    private final List<String> events = new ArrayList<>();
    /**
     * Response bodies by request path for the local HTTP server; a path without an entry gets a
     * 404.
     */
    private final Map<String, String> bodies = new HashMap<>();
    private AppHost host;
    /**
     * Created only by serve(), so tearDown stops it only when a test used it.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {ACTION_BROADCAST_PLAYLIST_LOADED, ACTION_BROADCAST_PLAYLIST_NOT_LOADED,
                ACTION_BROADCAST_PLAYLIST_EXPANDED, ACTION_BROADCAST_PLAYLIST_SAVED, ACTION_BROADCAST_ERROR}) {
            filter.addAction(a);
        }
        // An IntentFilter matches only when every category of the intent is in the filter, so
        // adding DEFAULT lets broadcasts that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                String a = i.getAction();
                // Keeps only the action text after its last dot, so a full action name ending in
                // .PLAYLIST_SAVED is recorded as PLAYLIST_SAVED.
                events.add(a.substring(a.lastIndexOf('.') + 1) + " " + (i.hasExtra(EXTRA_STATUS) ? i.getStringExtra(EXTRA_STATUS) : status()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Zero delay stops the server at once.
        if (server != null) server.stop(0);
    }

    @Test
    public void firstStartExpandsAndSavesAndALaterStartLoadsTheFile() {
        // With no saved file the load reports NOT_FOUND; the screen then expands and saves,
        // sending EXPANDED and SAVED, both under status SAVED.
        ActivityController<Audio535675> first = start();
        assertEquals(TITLES, titles(shown(first.get())));
        assertTrue(saved().exists());
        assertEquals(SAVED, status());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED SAVED", "PLAYLIST_SAVED SAVED"), events);
        // The activity is torn down and rebuilt; the second start finds the file fresh, loads it
        // and saves again.
        first.pause().stop().destroy();
        host.pump();
        events.clear();
        Audio535675 later = start().get();
        assertEquals(TITLES, titles(shown(later)));
        assertEquals(Arrays.asList("PLAYLIST_LOADED FRESH", "PLAYLIST_SAVED SAVED"), events);
    }

    @Test
    public void refreshExpandsAgainWithProgressOnItsItem() {
        Audio535675 activity = start().get();
        Playlist before = shown(activity);
        events.clear();
        // Refresh puts a ProgressBar into the toolbar before any pump; after the pump it is hidden
        // and removed, and a new Playlist object with the same titles is shown.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        ViewGroup toolbar = activity.findViewById(R.id.toolbar);
        ProgressBar progress = progressIn(toolbar);
        assertNotNull(progress);
        assertTrue(progress.isShown());
        host.pump();
        assertFalse(progress.isShown());
        assertNull(progressIn(toolbar));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED SAVED", "PLAYLIST_SAVED SAVED"), events);
        assertNotSame(before, shown(activity));
        assertEquals(TITLES, titles(shown(activity)));
    }

    @Test
    public void restartExpandsWhenExpandedAndReloadsWhenSaved() {
        ActivityController<Audio535675> c = start();
        // restartWith forces the stored status between stop and restart: EXPANDED makes the screen
        // expand and save again, SAVED makes it load the file.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED SAVED", "PLAYLIST_SAVED SAVED"), restartWith(c, EXPANDED));
        assertEquals(Arrays.asList("PLAYLIST_LOADED FRESH", "PLAYLIST_SAVED SAVED"), restartWith(c, SAVED));
        assertEquals(TITLES, titles(shown(c.get())));
    }

    @Test
    public void managerSavesAndLoadsByTheFileAge() throws Exception {
        // Before any manager work the stored status reads UNKNOWN.
        assertEquals(UNKNOWN, status());
        Playlist p = shell();
        p.currentIndex = 2;
        p.currentPosition = 700;
        p.repeatMode = RepeatMode.ALL_TRACKS;
        setCurrentPlaylist(p);
        send(intent(ACTION_SAVE));
        send(intent(ACTION_LOAD)); // without a max age: one day
        Playlist loaded = getCurrentPlaylist();
        assertNotSame(p, loaded);
        assertEquals(p.items, loaded.items);
        assertEquals(p.shuffleOrder, loaded.shuffleOrder);
        // Index, position and repeat mode survive the save and load round trip, along with items
        // and shuffle order.
        assertEquals(Arrays.asList(p.id, 2, 700, RepeatMode.ALL_TRACKS),
                Arrays.asList(loaded.id, loaded.currentIndex, loaded.currentPosition, loaded.repeatMode));
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved().toPath()), UTF_8));
        long savedAt = json.getLong("timestamp");
        // Rewrites the saved timestamp: one day plus one second in the past exceeds the default
        // age, and one minute in the future is rejected as well, both as STALE.
        for (long age : new long[] {86400000L + 1000, -60000}) {
            Files.write(saved().toPath(), json.put("timestamp", savedAt - age).toString().getBytes(UTF_8));
            send(intent(ACTION_LOAD));
        }
        // The same future-dated file loads FRESH because a max age of 0 accepts any age.
        send(createLoadIntent(host.app, FILE)); // max age 0: any age loads
        assertTrue(saved().delete());
        // With the file deleted the load reports NOT_FOUND.
        send(intent(ACTION_LOAD));
        assertEquals(Arrays.asList("PLAYLIST_SAVED SAVED", "PLAYLIST_LOADED FRESH", "PLAYLIST_NOT_LOADED STALE",
                "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED FRESH", "PLAYLIST_NOT_LOADED NOT_FOUND"), events);
    }

    @Test
    public void managerExpandsTheShippedArraysIntoTheShell() {
        Playlist shell = shell();
        shell.currentIndex = 3;
        shell.currentPosition = 500;
        shell.shuffleMode = ShuffleMode.SHUFFLE;
        shell.repeatMode = RepeatMode.ONE_TRACK;
        setCurrentPlaylist(shell);
        // Expanding without saving keeps the shell's id, name, index, position and modes, fills in
        // the shipped tracks, sends only EXPANDED and writes no file.
        send(expand(false));
        Playlist e = getCurrentPlaylist();
        assertEquals(TITLES, titles(e));
        assertEquals("tone_c.wav", e.getTrackUri(2));
        assertEquals(Arrays.asList(shell.id, shell.name, 3, 500, ShuffleMode.SHUFFLE, RepeatMode.ONE_TRACK),
                Arrays.asList(e.id, e.name, e.currentIndex, e.currentPosition, e.shuffleMode, e.repeatMode));
        // Compared sorted because only its being a permutation of the four indexes is fixed.
        List<Integer> order = new ArrayList<>(e.shuffleOrder);
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2, 3), order);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED EXPANDED"), events);
        assertFalse(saved().exists());
    }

    @Test
    public void expanderReadsRemoteM3uAndPls() throws Exception {
        // The M3U has an absolute path with length -1 and a relative file with length 5; the PLS
        // has a titled entry and an untitled one with length -1.
        bodies.put("/lists/a.m3u", "#EXTM3U\n#EXTINF:-1,Radio\n/radio/live\n#EXTINF:5,Song\nsong.mp3\n");
        bodies.put("/lists/b.pls", "[playlist]\nFile1=one.mp3\nTitle1=One\nFile2=two.mp3\nLength2=-1\nNumberOfEntries=2\n");
        String base = serve();
        // Each track comes from parallel arrays: URIs, titles, descriptions and types.
        PlaylistExpander x = new PlaylistExpander("id", "name").addTracks(
                new String[] {"tone_a.wav", base + "/lists/a.m3u", base + "/lists/b.pls"},
                new String[] {"A", "M", "P"}, new String[] {"a", "m", "p"}, new String[] {"FILE", "M3U", "PLS"});
        List<String> got = new ArrayList<>();
        for (AudioItem i : x.build().items) got.add(i.title + " " + i.uri + " " + i.type);
        assertEquals(PlaylistExpander.ExpanderState.FINISHED, x.state);
        String two = base + "/lists/two.mp3";
        // Relative entries resolve against the list's directory /lists/, the absolute /radio/live
        // against the server root; the untitled PLS entry takes its resolved URI as title, and the
        // -1 lengths give STREAM.
        assertEquals(Arrays.asList("A tone_a.wav FILE", "Radio " + base + "/radio/live STREAM", "Song " + base + "/lists/song.mp3 FILE",
                "One " + base + "/lists/one.mp3 FILE", two + " " + two + " STREAM"), got);
    }

    @Test
    public void failuresEndInErrorStatuses() throws Exception {
        String base = serve();
        // No body is registered for this path, so the server answers 404.
        PlaylistExpander x = new PlaylistExpander("id", "name").addTracks(
                new String[] {base + "/gone.m3u"}, new String[] {"G"}, new String[] {"g"}, new String[] {"M3U"});
        // The failed download makes build return null and leaves the expander FAILED.
        assertNull(x.build());
        assertEquals(PlaylistExpander.ExpanderState.FAILED, x.state);
        send(expand(true)); // no playlist shell to expand into
        // A truncated JSON object makes the load report ERROR_LOADING rather than NOT_FOUND or
        // STALE.
        Files.write(saved().toPath(), "{\"timestamp\":".getBytes(UTF_8));
        send(intent(ACTION_LOAD));
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING", "PLAYLIST_NOT_LOADED ERROR_LOADING"), events);
    }

    @Test
    public void cancelThenLoadOnTheSameInstanceReportsCancelledLoading() {
        setCurrentPlaylist(shell());
        send(intent(ACTION_SAVE));
        events.clear();
        // onStartCommand is called directly so the cancel reaches the instance before the load is
        // queued; start ids 1 and 2 keep the two calls distinct.
        Audio535675_PlaylistManager m = host.service(Audio535675_PlaylistManager.class);
        m.onStartCommand(intent(ACTION_CANCEL), 0, 1);
        m.onStartCommand(intent(ACTION_LOAD), 0, 2);
        // The manager works on its own looper, read through its mServiceLooper field; idling it
        // and then the main looper runs the load and delivers the broadcast.
        shadowOf((Looper) ReflectionHelpers.getField(m, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // A cancel sent before the load still ends that load: the only broadcast is ERROR with
        // CANCELLED_LOADING.
        assertEquals(CANCELLED_LOADING, status());
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), events);
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist p = shell(); // three entries, sequential, repeat off
        // From 1: next to 2, next fails at the end, previous to 1 and then 0, and previous fails
        // at 0.
        assertEquals("2!210!0", walk(p, 1, "nnppp"));
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // Repeat all wraps both ways: next from 2 to 0, then previous from 0 back to 2 and on to
        // 1.
        assertEquals("021", walk(p, 2, "npp"));
        p.repeatMode = RepeatMode.ONE_TRACK;
        // Repeat one keeps the index when a track completes, but a manual next still moves.
        assertEquals("122", walk(p, 1, "cnc"));
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.shuffleOrder = Arrays.asList(1, 2, 0);
        p.repeatMode = RepeatMode.OFF;
        // Shuffle walks the order 1, 2, 0: from 1 next gives 2 then 0, fails at 0 as the last
        // entry, and previous returns to 2.
        assertEquals("20!02", walk(p, 1, "nnnp"));
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // Repeat all in shuffle wraps from 0, the last entry, to 1, the first, and previous goes
        // back.
        assertEquals("10", walk(p, 0, "np"));
    }

    // The index after each move (n: next MANUAL, c: next COMPLETED, p: previous), "!" where none
    private static String walk(Playlist p, int from, String moves) {
        p.currentIndex = from;
        StringBuilder s = new StringBuilder();
        for (char m : moves.toCharArray()) {
            boolean moved = m == 'p' ? p.previous() : p.next(m == 'c' ? Playlist.TrackAdvanceReason.COMPLETED : Playlist.TrackAdvanceReason.MANUAL);
            // A failed move writes "!" before the unchanged index.
            s.append(moved ? "" : "!").append(p.currentIndex);
        }
        return s.toString();
    }

    private List<String> restartWith(ActivityController<Audio535675> c, PlaylistStatus status) {
        // The status is written after stop and pump, so the restart reads the forced value.
        c.pause().stop();
        host.pump();
        host.app.getSharedPreferences("com.beldanix.songs.lasthits.Audio535675.PlaylistManager", 0).edit().putString("STATUS", status.name()).commit();
        events.clear();
        c.restart().resume();
        host.pump();
        return new ArrayList<>(events);
    }

    private static ProgressBar progressIn(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            // Searches nested groups depth first and returns the first ProgressBar found, or null.
            ProgressBar p = v instanceof ProgressBar ? (ProgressBar) v : v instanceof ViewGroup ? progressIn((ViewGroup) v) : null;
            if (p != null) return p;
        }
        return null;
    }

    private ActivityController<Audio535675> start() {
        ActivityController<Audio535675> c = Robolectric.buildActivity(Audio535675.class).setup();
        host.pump();
        return c;
    }

    private String serve() throws IOException {
        // Port 0 lets the system pick a free port; the returned base URL uses the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = bodies.get(ex.getRequestURI().getPath());
            if (body == null) {
                // A length of -1 sends the headers with no body.
                ex.sendResponseHeaders(404, -1);
            } else {
                byte[] b = body.getBytes(UTF_8);
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
            }
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private Playlist shell() {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(host.app);
        // Built from the shipped resource arrays under a fixed path, so tests get a filled
        // playlist without the manager.
        b.path = "test/shell";
        b.setTracks(array(R.array.Audio535675_track_files), array(R.array.Audio535675_track_titles),
                array(R.array.Audio535675_track_descriptions), array(R.array.Audio535675_track_types));
        return b.build();
    }

    private String[] array(int id) {
        return host.app.getResources().getStringArray(id);
    }

    private Intent intent(String action) {
        // Every manager intent names the same playlist file.
        return new Intent(action, null, host.app, Audio535675_PlaylistManager.class).putExtra(EXTRA_FILENAME, FILE);
    }

    private Intent expand(boolean save) {
        // Names the four resource arrays to expand from; save decides whether the manager also
        // saves the result.
        return intent(ACTION_EXPAND).putExtra(EXTRA_FILES_RES_ID, R.array.Audio535675_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio535675_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio535675_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio535675_track_types).putExtra(EXTRA_SAVE_AFTER_EXPANDING, save);
    }

    private void send(Intent intent) {
        host.app.startService(intent);
        host.pump();
    }

    private PlaylistStatus status() {
        return readStatus(host.app);
    }

    private File saved() {
        return new File(host.app.getFilesDir(), FILE);
    }

    private static List<String> titles(Playlist p) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : p.items) titles.add(item.title);
        return titles;
    }

    private static Playlist shown(Audio535675 activity) {
        // The playlist the list's adapter currently displays.
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }
}
