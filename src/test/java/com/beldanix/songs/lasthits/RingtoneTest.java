/*
 * Robolectric tests for making a playlist track the default ringtone, notification or alarm sound
 * through the activity's context menu. Each test picks a menu group and position with select. It
 * then checks two things: the broadcast actions a local receiver collects into results, and the
 * rows that the in-memory Media provider records for each copied file. setUp must run first. It
 * builds the activity, grants storage, registers Media under the "media" authority and registers
 * the receiver, so every test starts with storage allowed and no rows. Refusals run through the
 * same path: missing permissions or write-settings access, streams, removed storage, no telephony
 * and a 404 download.
 */
package com.beldanix.songs.lasthits;

import static android.app.AppOpsManager.*;
import static android.media.RingtoneManager.*;
import static android.os.Environment.*;
import static android.provider.MediaStore.Audio.AudioColumns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Granted in setUp and denied again where a test needs the permission request; that request
     * carries the menu group as its request code.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Action broadcast when a sound has been set; ACTION_ERROR is the other action the receiver
     * records.
     */
    private static final String SET = SetRingtoneService.ACTION_RINGTONE_SET;
    private AppHost host;
    private Audio535675 activity;
    private Playlist playlist;
    /**
     * A new instance per test, so row ids start again at 1 in every test.
     */
    private final Media media = new Media();
    /**
     * Actions of every broadcast received; tests compare the whole list, so an extra or a missing
     * broadcast fails.
     */
    private final List<String> results = new ArrayList<>();

    /** MediaStore's audio table, in memory: the id is the row number. */
    static class Media extends ContentProvider {
        /**
         * List order is id order: the first insert gets id 1, not 0.
         */
        final List<ContentValues> rows = new ArrayList<>();
        public boolean onCreate() { return true; }
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The new id is the list size after adding, e.g. the third insert returns the uri with
            // 3 appended.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        /**
         * Subtracts one to turn an id back into a list index; an id past the last row throws
         * IndexOutOfBoundsException.
         */
        ContentValues row(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1); }
        /**
         * Reads the MIME_TYPE column stored at insert, so a row inserted without it gives null.
         */
        public String getType(Uri uri) { return row(uri).getAsString(MIME_TYPE); }
        /**
         * Deleting, querying and updating do nothing here; only insert, row and getType use rows.
         */
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        host = new AppHost();
        // setup() takes the activity through create, start and resume before the test touches it.
        activity = Robolectric.buildActivity(Audio535675.class).setup().get();
        host.pump();
        // Tests append items to this playlist and then select them by their position.
        playlist = Audio535675_PlaylistManager.getCurrentPlaylist();
        shadowOf(host.app).grantPermissions(STORAGE);
        // MediaStore uris with the "media" authority now resolve to the in-memory table, whose ids
        // assertDefault reads back.
        ShadowContentResolver.registerProviderInternal("media", media);
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A local receiver, so results holds only what is sent through LocalBroadcastManager.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Stands in for a context menu choice. The group picks the sound type, 1 ringtone, 2
     * notification and 3 alarm, as the tests assert. The item id carries the playlist position.
     */
    private void select(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /**
     * Builds the expected text with the same format args and compares it with the latest toast
     * only.
     */
    private void assertToast(int id, Object... args) {
        assertEquals(activity.getString(id, args), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Idling after the press lets the dialog's click handler finish before the test goes on.
     */
    private void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sets the WRITE_SETTINGS app op for this uid and package: MODE_ERRORED refuses it and
     * MODE_ALLOWED grants it.
     */
    private void setWriteSettings(boolean allowed) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(OPSTR_WRITE_SETTINGS, Process.myUid(),
                activity.getPackageName(), allowed ? MODE_ALLOWED : MODE_ERRORED);
    }

    /** The type's default is a new MediaStore row of that kind, for the track's copy in the folder. */
    private ContentValues assertDefault(int type, String folder, String kind, String name, long length) {
        // When no default is set, parsing its id fails here with an exception, before the checks
        // below run.
        ContentValues row = media.row(getActualDefaultRingtoneUri(host.app, type));
        // The copy is expected in the public directory of the type, under the track's own file
        // name.
        File file = new File(getExternalStoragePublicDirectory(folder), name);
        assertEquals(file.getAbsolutePath(), row.getAsString(DATA));
        // The length comes from the file on disk, so a truncated copy fails even when the row is
        // right.
        assertTrue(file.length() == length && row.getAsBoolean(kind));
        return row;
    }

    @Test
    public void assetTrackBecomesRingtoneNotificationAndAlarm() throws Exception {
        // Groups 1 to 3 at position 0: one request per sound type for the first track.
        for (int group = 1; group <= 3; group++) select(group, 0);
        host.pump();
        // The asset's own length, which each of the three copies must match.
        long size = host.app.getAssets().openFd("audio/tone_a.wav").getLength();
        // Three successes and no ACTION_ERROR.
        assertEquals(List.of(SET, SET, SET), results);
        ContentValues row = assertDefault(TYPE_RINGTONE, DIRECTORY_RINGTONES, IS_RINGTONE, "tone_a.wav", size);
        assertEquals(playlist.getItem(0).title, row.getAsString(TITLE));
        // Each type gets its own row, so the ringtone row is not flagged as an alarm although the
        // same track became the alarm.
        assertFalse(row.getAsBoolean(IS_ALARM));
        assertDefault(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, IS_NOTIFICATION, "tone_a.wav", size);
        assertDefault(TYPE_ALARM, DIRECTORY_ALARMS, IS_ALARM, "tone_a.wav", size);
    }

    @Test
    public void writeSettingsDialogLeadsToTheSettingsScreen() {
        // With write settings refused, the notification request first shows a dialog instead of
        // setting anything.
        setWriteSettings(false);
        select(2, 0);
        click(AlertDialog.BUTTON_POSITIVE);
        // The positive button starts the system screen for this package's write-settings, for
        // result with request code 50.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent settings = started.intent;
        assertEquals(50, started.requestCode);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.getDataString());
        // Granting and then returning from that screen carries the pending notification request
        // through.
        setWriteSettings(true);
        shadowOf(activity).receiveResult(settings, 0, null);
        host.pump();
        assertEquals(List.of(SET), results);
        assertNotNull(getActualDefaultRingtoneUri(host.app, TYPE_NOTIFICATION));

        // refused on the settings screen, then with cancel: a later grant sets nothing
        setWriteSettings(false);
        // Returning while still refused drops the pending alarm request, so the later
        // grant-and-return sets nothing.
        select(3, 0);
        click(AlertDialog.BUTTON_POSITIVE);
        shadowOf(activity).receiveResult(settings, 0, null);
        setWriteSettings(true);
        shadowOf(activity).receiveResult(settings, 0, null);
        setWriteSettings(false);
        // The negative button cancels the ringtone request, so a later return from settings has
        // nothing to carry out.
        select(1, 0);
        click(AlertDialog.BUTTON_NEGATIVE);
        setWriteSettings(true);
        shadowOf(activity).receiveResult(settings, 0, null);
        host.pump();
        // Still only the one notification success from the start of the test.
        assertEquals(List.of(SET), results);
    }

    @Test
    public void storagePermissionCarriesTheGroupOn() {
        // Storage is denied, so the alarm request asks for it with group 3 as request code and
        // starts no service yet.
        shadowOf(host.app).denyPermissions(STORAGE);
        select(3, 0);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(host.shadowApp.peekNextStartedService());
        // Result 0 is PERMISSION_GRANTED, which carries group 3 on to setting the alarm.
        activity.onRequestPermissionsResult(3, new String[] { STORAGE }, new int[] { 0 });
        host.pump();
        assertEquals(List.of(SET), results);
        assertNotNull(getActualDefaultRingtoneUri(host.app, TYPE_ALARM));

        select(1, 0);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Result -1 is PERMISSION_DENIED: the ringtone request ends without starting a service.
        activity.onRequestPermissionsResult(1, new String[] { STORAGE }, new int[] { -1 });
        assertNull(host.shadowApp.peekNextStartedService());
    }

    @Test
    public void refusals() {
        // A stream appended as the last item; asking for it as the notification sound toasts a
        // refusal naming that sound type.
        playlist.items.add(new AudioItem("http://127.0.0.1:1/live", "Live", null, AudioItem.Type.STREAM));
        select(2, playlist.size() - 1);
        assertToast(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound));

        // Removed storage refuses the alarm; mounted state is restored afterwards so the later
        // steps can succeed.
        ShadowEnvironment.setExternalStorageState(MEDIA_REMOVED);
        select(3, 0);
        assertToast(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound));
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);

        // With no phone type the ringtone is refused and no service starts. The row's long-press
        // menu then lists no item of group 1.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertToast(R.string.unable_to_set_ringtone_on_wifi);
        assertNull(host.shadowApp.peekNextStartedService());
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performLongClick();
        Menu menu = ReflectionHelpers.getField(activity.getWindow(), "mContextMenu");
        // Four items, one fewer than the five listed in ScreenTest.
        assertEquals(4, menu.size());
        for (int i = 0; i < 4; i++) assertNotEquals(1, menu.getItem(i).getGroupId());
        // The notification sound can still be set without telephony.
        select(2, 0);
        host.pump();
        assertEquals(List.of(SET), results);
    }

    @Test
    public void remoteTrackIsFetchedAndAMissingOneIsAnError() throws Exception {
        // Port 0 binds a free local port. /remote.wav gets the four bytes "RIFF"; any other path
        // gets 404, and length -1 means no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/remote.wav");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? 4 : -1);
            if (found) exchange.getResponseBody().write("RIFF".getBytes());
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Appended after the bundled tracks, at positions 4 and 5 as selected below.
            playlist.items.add(new AudioItem(base + "/remote.wav", "Remote", null, AudioItem.Type.FILE));
            playlist.items.add(new AudioItem(base + "/gone.wav", "Gone", null, AudioItem.Type.FILE));
            select(2, 4);
            select(3, 5);
            host.pump();
            // The fetched file succeeds and the 404 reports ACTION_ERROR, in that order.
            assertEquals(List.of(SET, SetRingtoneService.ACTION_ERROR), results);
            // The notification copy holds exactly the four bytes served.
            assertDefault(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, IS_NOTIFICATION, "remote.wav", 4);
            // The failed alarm leaves no default set.
            assertNull(getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
        } finally {
            // Stops with no delay, and also when an assertion fails.
            server.stop(0);
        }
    }
}
