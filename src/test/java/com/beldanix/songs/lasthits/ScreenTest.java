/*
 * Robolectric tests of the main screen of Audio535675: the toolbar, playlist rows and their
 * context menu, the shuffle and repeat controls, sharing and rotation, plus AspectRatioImageView
 * sizing and TimeFormatter. setUp makes every MediaPlayer data source report 100000 ms and then
 * builds the activity. Tests drive it with clicks and menu picks and read the results back from
 * views, toasts, started intents and the playlist the adapter holds. start() can be called again
 * after destroying the activity, which checks what a new activity restores. Rotation uses the
 * controller's recreate instead, and activity must be read from the controller again after either.
 */
package com.beldanix.songs.lasthits;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldanix.songs.lasthits.Playlist.RepeatMode;
import com.beldanix.songs.lasthits.Playlist.ShuffleMode;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private AppHost host;
    /**
     * Kept so a test can pause, stop, destroy or recreate the activity it built.
     */
    private ActivityController<Audio535675> controller;
    private Audio535675 activity;

    @Before
    public void setUp() {
        // Each data source reports 100000 ms and a preparation delay of 0, so playback can prepare
        // without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        host = new AppHost();
        start();
    }

    private void start() {
        // Replaces both fields, so after a restart every helper reads the new activity.
        controller = Robolectric.buildActivity(Audio535675.class).setup();
        host.pump();
        activity = controller.get();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private Playlist playlist() {
        // The playlist the rows are drawn from, so the assertions match what the list shows.
        return ((PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter()).playlist;
    }

    private View row(int position) {
        // Idles the main looper for 20 ms first so pending layout work runs. A position that is
        // not laid out has no view holder and fails here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private Menu longPress(int position) {
        // The window keeps the opened context menu in its private mContextMenu field, read here by
        // reflection.
        row(position).performLongClick();
        return (Menu) ReflectionHelpers.getField(activity.getWindow(), "mContextMenu");
    }

    private int titleColor() {
        Toolbar toolbar = view(R.id.toolbar);
        // Text colour of the toolbar's private title view, used as the primary colour the controls
        // are compared against.
        return ((TextView) ReflectionHelpers.getField(toolbar, "mTitleTextView")).getCurrentTextColor();
    }

    private static PorterDuffColorFilter tint(int color) {
        // Expected control tint: the colour in SRC_IN mode, so equality with getColorFilter checks
        // both colour and mode.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private int drawableId(int id) {
        // Robolectric's drawable shadow records which resource a drawable was created from.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private String shared() {
        // Pops the next started activity, which must be ACTION_SEND, so each call consumes one
        // share.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private Menu preparedMenu() {
        // Invalidating and idling make the menu be prepared again, so checked states reflect the
        // latest mode changes.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) view(R.id.toolbar)).getMenu();
    }

    @Test
    public void screenOpensWithTitleListAndToolbarColouredControls() {
        Toolbar toolbar = view(R.id.toolbar);
        assertEquals("Last Hits", toolbar.getTitle().toString());
        // Four rows from the bundled playlist.
        assertEquals(4, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Second Tone", ((TextView) row(1).findViewById(R.id.list_item_title)).getText().toString());
        // Nothing selected yet, so the bar shows its placeholder text and zero times.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        // Controls follow the toolbar: its title colour for text, a SRC_IN tint of it on the play
        // button, and its background colour on the controls bar.
        int color = titleColor();
        assertEquals(color, ((TextView) view(R.id.track_title)).getCurrentTextColor());
        assertEquals(tint(color), ((ImageView) view(R.id.play)).getColorFilter());
        assertEquals(((ColorDrawable) toolbar.getBackground()).getColor(), ((ColorDrawable) view(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    public void rowTapPlaysItAndLongPressOpensItsMenu() {
        row(2).performClick();
        assertEquals(2, playlist().getCurrentIndex());
        // AudioService gets the very same playlist object, not a copy.
        assertSame(playlist(), host.service(AudioService.class).getPlaylist());

        Menu menu = longPress(1);
        assertEquals("Second Tone", ReflectionHelpers.callInstanceMethod(menu, "getHeaderTitle").toString());
        // Five actions under the row's title. Every item's id is the row position, 1, and the
        // group picks the action.
        String[] titles = {"Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"};
        assertEquals(titles.length, menu.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], menu.getItem(i).getTitle().toString());
            assertEquals(1, menu.getItem(i).getItemId());
        }
    }

    @Test
    public void shuffleAndRepeatButtonsSetIconToastAndPreference() {
        int primary = titleColor();
        ImageView shuffle = view(R.id.indicator_shuffle);
        // The tint of the off state, kept as secondary for later comparisons.
        PorterDuffColorFilter secondary = (PorterDuffColorFilter) shuffle.getColorFilter();
        assertNotEquals(tint(primary), secondary);

        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(tint(primary), shuffle.getColorFilter());
        assertEquals(ShuffleMode.SHUFFLE, playlist().shuffleMode);

        // Repeat cycles through one track, all tracks, off and one again. Only single-track repeat
        // uses the repeat-one icon, and off takes the secondary tint.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off", "Repeating the current song"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_one_black_24dp};
        Object[] tints = {tint(primary), tint(primary), secondary, tint(primary)};
        for (int i = 0; i < toasts.length; i++) {
            view(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], drawableId(R.id.indicator_repeat));
            assertEquals(tints[i], ((ImageView) view(R.id.indicator_repeat)).getColorFilter());
        }

        // A new activity after destroy comes back with shuffle on and single-track repeat, icons
        // and tints included.
        controller.pause().stop().destroy();
        start();
        assertEquals(tint(primary), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableId(R.id.indicator_repeat));
        assertEquals(ShuffleMode.SHUFFLE, playlist().shuffleMode);
        assertEquals(RepeatMode.ONE_TRACK, playlist().repeatMode);
        view(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(secondary, ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void optionsSubmenusSetTheModesAndCheckTheirItem() {
        // Options menu items set the modes on the playlist and the service; their checked states
        // show once the menu is prepared again.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(ShuffleMode.SHUFFLE, playlist().shuffleMode);
        assertEquals(RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
        Menu menu = preparedMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        menu = preparedMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_all).isChecked());
        // Unlike the buttons, the options menu shows no toast.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        // At first the options menu shares the first track by title; with the current index at -1
        // it shares the app title instead.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to First Tone", shared());

        AudioItem item = playlist().getItem(1);
        item.artist = "Ann";
        item.album = "Best";
        item.year = "1999";
        // Group 4 shares the row named by the item id, here 1.
        RoboMenuItem share = new RoboMenuItem(1);
        share.setGroupId(4);
        assertTrue(activity.onContextItemSelected(share));
        // Artist, album and year go in parentheses, comma separated, and a null one is left out. A
        // uri follows the parentheses, and with no title only the uri remains.
        assertEquals("Listening to Second Tone (Ann, Best, 1999)", shared());
        item.artist = null;
        item.uri = "http://localhost/s.mp3";
        activity.onContextItemSelected(share);
        assertEquals("Listening to Second Tone (Best, 1999) http://localhost/s.mp3", shared());
        item.title = null;
        activity.onContextItemSelected(share);
        assertEquals("Listening to http://localhost/s.mp3", shared());

        playlist().setCurrentIndex(-1);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Last Hits", shared());
    }

    @Test
    public void gotoCurrentTrackToasts() {
        // A fresh screen has no current track, so going to it only toasts.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTitleModesAndTrackInfo() {
        row(1).performClick();
        host.pump();
        assertEquals("Second Tone", text(R.id.track_title));
        // The playing row's title is drawn bold.
        assertEquals(Typeface.BOLD, ((TextView) row(1).findViewById(R.id.list_item_title)).getTypeface().getStyle());
        // One click sets single-track repeat, which must survive the recreate.
        view(R.id.indicator_repeat).performClick();
        // Every item of row 0's menu has id 0, so the first one, Track info, is performed.
        longPress(0).performIdentifierAction(0, 0);
        host.pump();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        View scroll = info.findViewById(R.id.scrollview);
        // Measured and laid out 300 by 50 so the scroll view can scroll; the offset 40 should come
        // back after recreate.
        scroll.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 300, 50);
        scroll.scrollTo(0, 40);

        // recreate builds a new activity from the saved state, so activity is read again below.
        controller.recreate();
        host.pump();
        activity = controller.get();
        assertEquals("Second Tone", text(R.id.track_title));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableId(R.id.indicator_repeat));
        // Saved state keeps that track info was open and how far it was scrolled.
        assertTrue(activity.showingTrackInfo);
        assertEquals(40, activity.trackInfoScrollY);
        // Robolectric's showDialog skips the framework's restore of managed dialogs: do its part
        activity.showDialog(2);
        Dialog again = ShadowDialog.getLatestDialog();
        // A new dialog, filled again for the same first track.
        assertNotSame(info, again);
        assertTrue(again.isShowing());
        assertEquals("First Tone", ((TextView) again.findViewById(R.id.title_text)).getText().toString());
    }

    /**
     * Id given to the outer FrameLayout in measure. The image's ratioParentId names recycler, so
     * NO_ID leaves it no matching ancestor.
     */
    private int ancestorId = R.id.recycler;

    /**
     * Gives an AspectRatioImageView a 200 by 100 drawable and 10 px padding left and right, nests
     * it two FrameLayouts deep and measures it with exact specs. Returns the measured width and
     * height.
     */
    private int[] measure(String fit, String widthRatio, String heightRatio, int width, int height) {
        Context context = RuntimeEnvironment.getApplication();
        AspectRatioImageView image = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitConstraint, fit).addAttribute(R.attr.heightRatio, heightRatio)
                .addAttribute(R.attr.ratioParentId, "@id/recycler").addAttribute(R.attr.widthRatio, widthRatio).build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        image.setImageDrawable(drawable);
        image.setPadding(10, 0, 10, 0);
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(ancestorId);
        FrameLayout parent = new FrameLayout(context);
        ancestor.addView(parent);
        parent.addView(image);
        // The ancestor gets layout params of 400 by 600; each call replaces the previous content
        // tree.
        activity.setContentView(ancestor, new ViewGroup.LayoutParams(400, 600));
        image.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return new int[] {image.getMeasuredWidth(), image.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewSizesByFitRatiosAndAncestor() {
        // Horizontal fit: 320 minus 20 padding leaves 300, and the 2:1 drawable gives height 150.
        // The 999 height is ignored.
        assertArrayEquals(new int[] {320, 150}, measure("horizontal", "1", "1", 320, 999));
        // Vertical fit: height 150 gives content width 300, which with padding is 320.
        assertArrayEquals(new int[] {320, 150}, measure("vertical", "1", "1", 999, 150));
        // Width 520 would need height 250, over the 150 given, so height wins and width shrinks to
        // 320.
        assertArrayEquals(new int[] {320, 150}, measure("horizontal|vertical", "1", "1", 520, 150));
        // ratios of 1 leave the ancestor out; otherwise its fixed size times the ratio limits the space
        assertArrayEquals(new int[] {1020, 500}, measure("horizontal|vertical", "1", "1", 1020, 600));
        // Half the ancestor's 400 caps the width at 200: content 180, height 90.
        assertArrayEquals(new int[] {200, 90}, measure("horizontal|vertical", "0.5", "1", 520, 600));
        // A quarter of the ancestor's 600 caps the height at 150, so the width is 320.
        assertArrayEquals(new int[] {320, 150}, measure("horizontal|vertical", "1", "0.25", 520, 600));
        // an id that no ancestor up to the window carries leaves the space as it is
        ancestorId = View.NO_ID;
        // With no ancestor, 520 gives content 500 and height 250.
        assertArrayEquals(new int[] {520, 250}, measure("horizontal|vertical", "0.5", "1", 520, 600));
    }

    @Test
    public void timeFormatterUsesHoursFromAnHourOn() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 65999 ms shows as 65 s: parts of a second are dropped, not rounded.
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("59:59", TimeFormatter.format(3599000));
        // From 3600000 ms an hour field appears, and the minutes are padded to two digits.
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:02:03", TimeFormatter.format(36123000));
    }
}
