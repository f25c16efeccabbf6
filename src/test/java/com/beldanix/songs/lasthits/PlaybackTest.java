/*
 * Drives the Audio535675 screen under Robolectric against the AudioService instance the host
 * started. Each test acts through views, options menu items or context menu items, then checks
 * both the service state and what the screen shows. Every action helper ends with host.pump(),
 * while idle only advances the main looper clock so progress updates, blinking and track ends can
 * run. setUp makes every media source report a 5000 ms length before the activity is built.
 * assertPlaying ties the service's state and index to the title text and the play/pause buttons.
 */
package com.beldanix.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beldanix.songs.lasthits.AudioService.PlaybackState;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Playback through the screen's controls, its menus and the real AudioService. Every track lasts 5 s. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Titles by playlist index as the screen shows them; assertPlaying compares track_title with
     * TITLES[index], so index 1 must read Second Tone.
     */
    private static final String[] TITLES = {"First Tone", "Second Tone", "Third Tone", "Fourth Tone"};
    private AppHost host;
    private Audio535675 activity;
    private AudioService service;

    @Before
    public void setUp() {
        // Set before the activity is built so every source prepares with no delay and lasts 5000
        // ms; the seek bar max, the 0:05 total and every idle(5000) track end follow from it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(5000, 0));
        host = new AppHost();
        activity = Robolectric.buildActivity(Audio535675.class).setup().get();
        host.pump();
        // Read after the pump so the service the activity started is available; tests query its
        // state directly.
        service = host.service(AudioService.class);
    }

    @Test
    public void tappedTrackPlaysAndControlsFollow() {
        playAt(1);
        assertPlaying(1);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        assertEquals(5000, bar.getMax());
        assertEquals("0:05", text(R.id.time_total));
        // Halfway through a 5000 ms track: progress 2500 divided by 1000 gives 2, and the clock
        // shows 0:02, so the half second is dropped rather than rounded up.
        idle(2500);
        assertEquals(2, bar.getProgress() / 1000);
        assertEquals("0:02", text(R.id.time_current));
        // Only the playing row's title is bold.
        assertTrue(bold(1));
        assertFalse(bold(0));
    }

    @Test
    public void playPauseBlinkAndStop() {
        click(R.id.play);
        assertPlaying(0);
        idle(1000);
        click(R.id.pause);
        // Position captured right after pausing so resuming can be checked not to jump back.
        int at = service.getCurrentPosition();
        assertEquals(PlaybackState.Paused, service.getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        View time = activity.findViewById(R.id.time_current);
        // While paused the elapsed time blinks: hidden 500 ms after pausing, shown again 500 ms
        // later.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(500);
        click(R.id.play);
        assertPlaying(0);
        assertTrue(service.getCurrentPosition() >= at);
        // Resuming shows the elapsed time and it stays shown half a second later, so the blinking
        // has stopped.
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        // Stop comes from the options menu; afterwards the play button returns and the elapsed
        // time resets to 0:00.
        menu(R.id.stop);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void prevAndNextMoveTheServiceOrOnlyTheList() {
        playAt(0);
        click(R.id.next);
        assertPlaying(1);
        click(R.id.prev);
        assertPlaying(0);
        menu(R.id.stop);
        // Once the service is stopped and holds a different playlist, prev and next only move the
        // bold row in the list and leave the service's playlist object and stopped state
        // untouched.
        Playlist other = otherPlaylist();
        service.setPlaylist(other);
        // From row 0 two nexts bold row 2 and one prev bolds row 1.
        click(R.id.next);
        click(R.id.next);
        assertTrue(bold(2));
        assertFalse(bold(0));
        click(R.id.prev);
        assertTrue(bold(1));
        assertSame(other, service.getPlaylist());
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void seekBarDragSeeksThePlayer() {
        playAt(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // fromUser true stands for a drag: the service seeks to 3000 ms and the bar and clock
        // follow.
        listener.onProgressChanged(bar, 3000, true);
        host.pump();
        assertEquals(3000, service.getCurrentPosition());
        assertEquals(3000, bar.getProgress());
        assertEquals("0:03", text(R.id.time_current));
        // The same callback with fromUser false does not move the player.
        listener.onProgressChanged(bar, 1000, false);
        assertEquals(3000, service.getCurrentPosition());
    }

    @Test
    public void trackEndFollowsRepeatAndShuffle() {
        // Repeat one: after 5500 ms track 1 is still current and has started over, so its position
        // is under one second.
        menu(R.id.repeat_mode_single);
        playAt(1);
        idle(5500);
        assertPlaying(1);
        assertTrue(service.getCurrentPosition() < 1000);
        menu(R.id.repeat_mode_all);
        // Repeat all: the end of the last track, index 3, wraps to index 0.
        playAt(3);
        idle(5000);
        assertPlaying(0);
        menu(R.id.repeat_mode_off);
        // Repeat off: index 2 advances to 3, and the end of 3 stops playback with the index left
        // at 3.
        playAt(2);
        idle(5000);
        assertPlaying(3);
        idle(5000);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(3, service.getPlaylist().getCurrentIndex());

        menu(R.id.shuffle_mode_on);
        // The playlist's own shuffle order is read so the test can follow it: each track end moves
        // to the next entry, and the end of the fourth stops, since repeat is still off.
        List<Integer> order = service.getPlaylist().shuffleOrder;
        playAt(order.get(0));
        for (int i = 1; i < 4; i++) {
            idle(5000);
            assertPlaying(order.get(i));
        }
        idle(5000);
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void contextGroupsPlayPauseStopAndRewind() {
        // Context items carry the row position as item id and a group id; position 1 targets the
        // row of track 1.
        context(14, 1);
        assertPlaying(1);
        idle(2000);
        // Aimed at row 0 while track 1 plays, this group leaves playback running; aimed at row 1
        // it pauses.
        context(16, 0);
        assertEquals(PlaybackState.Playing, service.getState());
        context(16, 1);
        int at = service.getCurrentPosition();
        assertEquals(PlaybackState.Paused, service.getState());
        context(15, 1);
        assertPlaying(1);
        assertTrue(service.getCurrentPosition() >= at);
        // On the current row this group sets the position to 0 and the clock to 0:00.
        context(18, 1);
        assertEquals(0, service.getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));
        // As with pausing, this group aimed at a row other than the current track has no effect;
        // on row 1 it stops.
        context(17, 0);
        assertEquals(PlaybackState.Playing, service.getState());
        context(17, 1);
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void trackThatFailsShowsTheError() throws IOException {
        // Robolectric keys a file-descriptor source by the transform's result, so each asset
        // becomes "asset" plus its start offset; asset() builds the same key to register behaviour
        // per file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset" + offset);
        // Track 1's file throws when set as the data source, so playing it stops at once and the
        // title shows the error.
        ShadowMediaPlayer.addException(asset("tone_b.wav"), new IOException());
        MediaInfo broken = new MediaInfo(5000, 0);
        // Track 2 prepares and plays but raises a player error 1000 ms in, which also stops the
        // service and shows the error title.
        broken.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(asset("tone_c.wav"), broken);
        playAt(1);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Second Tone", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        playAt(2);
        assertPlaying(2);
        idle(1000);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Third Tone", text(R.id.track_title));
    }

    @Test
    public void playForAPlaylistNotHeldLoadsItFirst() {
        // Remember the held playlist's id, then replace the playlist so the play request names one
        // the service no longer holds.
        String id = service.getPlaylist().id;
        service.setPlaylist(otherPlaylist());
        Intent load = Audio535675_PlaylistManager.createLoadIntent(host.app, "Audio535675_playlist.json");
        // The play request carries a PendingIntent the service fires to obtain the named playlist;
        // here it loads the saved file, after which index 2 of the four tracks plays.
        host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 1, load, 0)));
        host.pump();
        assertEquals(id, service.getPlaylist().id);
        assertEquals(4, service.getPlaylist().size());
        assertPlaying(2);

        // an expansion hands the service the expanded playlist, not the shell it started from
        service.setPlaylist(otherPlaylist());
        // A shell with the matching id, built without tracks, becomes the manager's current
        // playlist so the expand request fills it in.
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(host.app);
        shell.path = id;
        Audio535675_PlaylistManager.setCurrentPlaylist(shell.build());
        Intent expand = new Intent(Audio535675_PlaylistManager.ACTION_EXPAND, null, host.app, Audio535675_PlaylistManager.class)
                .putExtra(Audio535675_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio535675_track_files)
                .putExtra(Audio535675_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio535675_track_titles)
                .putExtra(Audio535675_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio535675_track_descriptions)
                .putExtra(Audio535675_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio535675_track_types);
        // Request codes 1 and 2 keep the two PendingIntents separate.
        host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 2, expand, 0)));
        host.pump();
        assertEquals(4, service.getPlaylist().size());
        assertPlaying(1);
    }

    /**
     * Clicks the row for that position, which starts its track, and pumps.
     */
    private void playAt(int position) {
        row(position).performClick();
        host.pump();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.pump();
    }

    /**
     * Mimics a context menu choice: the item id is the row position and the group id selects the
     * command.
     */
    private void context(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.pump();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    /**
     * Moves the main looper's clock forward so anything posted with a delay up to that time runs;
     * it does not pump the host.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A RecyclerView only has holders for laid-out rows, so it scrolls and idles 20 ms to let
        // layout run before the holder lookup, which would otherwise return null.
        list.scrollToPosition(position);
        idle(20);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private boolean bold(int position) {
        Typeface face = ((TextView) row(position).findViewById(R.id.list_item_title)).getTypeface();
        // A title without a typeface counts as not bold.
        return face != null && face.getStyle() == Typeface.BOLD;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private DataSource asset(String name) throws IOException {
        // Produces the same key as the transform set in the error test, from the asset's start
        // offset.
        return DataSource.toDataSource("asset" + activity.getAssets().openFd("audio/" + name).getStartOffset());
    }

    private Playlist otherPlaylist() {
        // A playlist from another path, used to make the service hold something other than the
        // list the screen loaded.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.path = "Other/playlist";
        return builder.build();
    }

    /**
     * Service and screen must agree: Playing state, current index, title text, and pause shown
     * with play hidden.
     */
    private void assertPlaying(int index) {
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(TITLES[index], text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }
}
