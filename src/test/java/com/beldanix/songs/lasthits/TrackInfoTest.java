/*
 * Robolectric tests of the track info dialog, opened through context menu group 6. Tags for assets
 * and remote files come from MediaMetadataRetriever, whose shadow is fed per data source. For
 * streams, a status page is fetched from a local HttpServer, and StreamMetadataTask.parse turns
 * its comma-separated body into a TrackResult. setUp starts that server on a free port; it serves
 * whatever page holds and counts requests for /7.html, and tearDown stops it. Tests also check the
 * activity fields that carry the dialog's state, among them lastBadHtml, which keeps a stream
 * whose status could not be read.
 */
package com.beldanix.songs.lasthits;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private AppHost host;
    private Audio535675 activity;
    private Playlist playlist;
    private HttpServer server;
    /**
     * Counts fetches of the status page; one stream's info should fetch it once.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * volatile because the server's thread reads it while a test may assign it. The body holds
     * seven comma-separated fields in the order statusPageParsing checks.
     */
    private volatile String page = "<html><body>3,1,9,100,5,128,Band - Song</body></html>";

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        activity = Robolectric.buildActivity(Audio535675.class).setup().get();
        host.pump();
        playlist = Audio535675_PlaylistManager.getCurrentPlaylist();
        // Port 0 on the loopback address picks any free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/7.html")) statusRequests.incrementAndGet();
            // Every path gets the same page; only the counter looks at the path.
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(int port, String path) {
        return "http://127.0.0.1:" + port + path;
    }

    private int add(String uri, AudioItem.Type type) {
        // Title Item and description About it, which the checks compare against; returns the new
        // position.
        playlist.items.add(new AudioItem(uri, "Item", "About it", type));
        return playlist.size() - 1;
    }

    private void trackInfo(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        // The item id carries the playlist position; the main looper is idled before the checks
        // read the dialog.
        activity.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a view of the shown info dialog, null when that section is hidden. */
    private String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails when the latest dialog is not showing, e.g. when it is still a dismissed one.
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsItsTagsThroughTheLongPressMenu() throws IOException {
        // Data sources set from a file descriptor are keyed by this transform, so naming them by
        // start offset lets the metadata below match the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset;
        // The same path the activity opens: the audio folder plus the item's uri.
        try (AssetFileDescriptor afd = activity.getAssets().openFd(playlist.audioFolder + "/" + playlist.getItem(1).uri)) {
            offset = afd.getStartOffset();
        }
        DataSource source = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(1).performLongClick();
        ((Menu) ReflectionHelpers.getField(activity.getWindow(), "mContextMenu")).performIdentifierAction(1, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(playlist.getItem(1).title, shown(R.id.title_text));
        assertEquals("Tone Maker", shown(R.id.artist_text));
        assertEquals("Tones", shown(R.id.album_text));
        assertEquals("2024", shown(R.id.year_text));
        assertEquals(playlist.getItem(1).description, shown(R.id.description_text));
        // A file gets no stream status section.
        assertNull(shown(R.id.shoutcast_text));
        // Both are cleared once the dialog has been shown.
        assertNull(activity.trackInfoTask);
        assertNull(activity.gettingTrackInfoItem);
    }

    @Test
    public void remoteFileShowsItsTags() {
        String uri = url(server.getAddress().getPort(), "/song.mp3");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Band");
        trackInfo(add(uri, AudioItem.Type.FILE));
        assertEquals("Item", shown(R.id.title_text));
        assertEquals("Remote Band", shown(R.id.artist_text));
        // Tags the retriever has no value for hide their section.
        assertNull(shown(R.id.album_text));
        assertEquals("About it", shown(R.id.description_text));

        // a file that cannot be read: the title alone (fields, as Robolectric prepares a dialog once)
        String bad = url(server.getAddress().getPort(), "/bad.mp3");
        // The retriever throws for this source.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException());
        trackInfo(add(bad, AudioItem.Type.FILE));
        assertTrue(activity.showingTrackInfo);
        // The artist falls back to an empty string while the description is kept.
        assertEquals("", activity.trackInfoArtist);
        assertEquals("About it", activity.trackInfoDescription);
    }

    @Test
    public void liveStreamShowsTheServerStatus() {
        trackInfo(add(url(server.getAddress().getPort(), "/stream"), AudioItem.Type.STREAM));
        String nl = System.getProperty("line.separator");
        // The status page's song title follows the item title after a blank line.
        assertEquals("Item" + nl + nl + "Band - Song", shown(R.id.title_text));
        // From the page 3,1,9,100,5,128: listeners 3 and unique 5, peak 9, max 100, bitrate 128,
        // and the 1 in second place shows as Online.
        assertEquals("Online" + nl + "Listeners: 3 (5 unique)" + nl + "Peak listeners: 9" + nl + "Max listeners: 100" + nl + "Bitrate: 128 kbps",
                shown(R.id.shoutcast_text));
        assertEquals(1, statusRequests.get());
        // A readable page leaves no stream marked bad.
        assertNull(activity.lastBadHtml);
    }

    @Test
    public void silentStreamShowsTheTitleAndIsNotAskedAgain() throws IOException {
        int port;
        // The port is bound and closed again, so nothing listens there and the status fetch fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String uri = url(port, "/stream");
        int position = add(uri, AudioItem.Type.STREAM);
        trackInfo(position);
        assertEquals("Item", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        // The failed stream's uri is remembered.
        assertEquals(uri, activity.lastBadHtml);

        ShadowDialog.getLatestDialog().dismiss();
        List<Runnable> tasks = new ArrayList<>();
        // Tasks are queued, not run; the list staying empty shows that no new fetch was started
        // for the remembered stream.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        trackInfo(position);
        assertTrue(tasks.isEmpty());
        assertEquals("Item", shown(R.id.title_text));
    }

    @Test
    public void assetThatCannotBeOpenedShowsTitleAndDescription() {
        // No such asset: the dialog still shows title and description but no tags.
        trackInfo(add("missing.wav", AudioItem.Type.FILE));
        assertEquals("Item", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertEquals("About it", shown(R.id.description_text));
        assertNull(activity.gettingTrackInfoItem);
    }

    @Test
    public void noItemShowsAToast() {
        // With no item to look up, dialog 3 toasts instead and starts no task.
        activity.gettingTrackInfoItem = null;
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(activity.trackInfoTask);
    }

    @Test
    public void cancellingTheProgressShowsNoInfo() {
        List<Runnable> tasks = new ArrayList<>();
        // With tasks queued the progress dialog stays up until the test cancels it.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        trackInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Running the task after the cancel opens no info dialog: the progress stays the latest
        // dialog, dismissed.
        tasks.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertFalse(activity.showingTrackInfo);
        assertNull(activity.gettingTrackInfoItem);
    }

    @Test
    public void statusPageParsing() {
        // Whitespace around the body is trimmed, and everything after the sixth comma is the
        // title, commas included.
        TrackResult result = StreamMetadataTask.parse("<HTML><BODY> 7,0,8,50,6,64,Song, with, commas </BODY></HTML>");
        assertEquals(7, result.currentListeners);
        assertEquals(0, result.online);
        assertEquals(8, result.peakListeners);
        assertEquals(50, result.maxListeners);
        assertEquals(6, result.uniqueListeners);
        assertEquals(64, result.bitrate);
        assertEquals("Song, with, commas", result.getSongTitle());
        // Six numbers and no title give an empty title.
        assertEquals("", StreamMetadataTask.parse("<body>1,1,1,1,1,32</body>").getSongTitle());
        // Five fields, a non-number or no body at all give null.
        assertNull(StreamMetadataTask.parse("<body>1,1,1,1,32</body>"));
        assertNull(StreamMetadataTask.parse("<body>a,1,1,1,1,32,x</body>"));
        assertNull(StreamMetadataTask.parse("not found"));

        // An unparsable page marks the stream bad and hides the status section.
        page = "<html><body>busy</body></html>";
        String uri = url(server.getAddress().getPort(), "/live");
        trackInfo(add(uri, AudioItem.Type.STREAM));
        assertEquals("Item", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        assertEquals(uri, activity.lastBadHtml);
    }
}
