/*
 * Exercises playback end to end through the list screen Audio182193. Each test binds the player
 * and cache services through Host, starts the activity and drains the intents it started. The
 * tests then tap rows, click controls or pick menu items, and read both the AudioService state and
 * the views. Simulated time comes from idling the main looper, and every track lasts 180 s as Host
 * sets it. That time drives the progress updater, the paused blink and track completion. The last
 * tests call Playlist and TimeFormatter directly, without the screen.
 */
package com.peldarex.laguanak;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.peldarex.laguanak.AudioService.State.Paused;
import static com.peldarex.laguanak.AudioService.State.Playing;
import static com.peldarex.laguanak.AudioService.State.Stopped;
import static com.peldarex.laguanak.Playlist.AdvanceMode.AUTOMATIC;
import static com.peldarex.laguanak.Playlist.AdvanceMode.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private Audio182193 activity;
    private AudioService service;

    /**
     * Runs once per class before any screen starts, so links on Host.PORT, such as the live
     * stream, are served.
     */
    @BeforeClass
    public static void content() throws Exception {
        Host.startContentServer();
    }

    @Before
    public void start() throws Exception {
        host = new Host();
        host.bindAppServices();
        activity = Robolectric.buildActivity(Audio182193.class).setup().get();
        host.run();
        // The same cached instance the activity bound, so its state is what the controls reflect.
        service = host.service(AudioService.class);
    }

    private View row(int position) {
        return Host.row(activity, position);
    }

    /**
     * Draining after the click means any service the click started has run before the asserts.
     */
    private void tapRow(int position) throws Exception {
        row(position).performClick();
        host.run();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * The screen's own playlist, held by the adapter; it can differ from the playlist the service
     * plays.
     */
    private Playlist localList() {
        return ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /**
     * Consumes the next started activity, so consecutive calls read consecutive share intents in
     * order.
     */
    private String share() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The same three strings serve as every array passed to setTracks, giving three items at
     * indexes 0 to 2 that start with index -1.
     */
    private static Playlist fixedList(String path, Playlist.ShuffleMode mode) {
        Playlist.Expander expander = new Playlist.Expander(Host.app());
        expander.path = path;
        expander.shuffleMode = mode;
        String[] three = {"a", "b", "c"};
        expander.setTracks(three, three, three, three);
        return expander.build();
    }

    @Test
    public void tappedRowPlaysAndBroadcastsDriveControls() throws Exception {
        tapRow(1);
        assertEquals(Playing, service.getState());
        assertEquals("Second Track", service.getCurrentItem().title);
        assertEquals("Second Track", text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The max is the 180000 ms duration from Host's media info, shown as 3:00.
        assertEquals(180000, seekBar.getMax());
        assertEquals("3:00", text(R.id.time_total));
        // the controls sit on the toolbar's colour, so their light text reads
        ColorDrawable panel = (ColorDrawable) activity.findViewById(R.id.music_controls).getBackground();
        assertNotEquals(panel.getColor(), ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals("\u25B6", ((TextView) row(1).findViewById(R.id.row_marker)).getText().toString());
        // the progress updater follows the playing track
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Progress is in milliseconds; dividing by 1000 accepts any value from 2000 to 2999 after
        // 2 s of looper time, whatever the updater's tick.
        assertEquals(2, seekBar.getProgress() / 1000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void controlsActOnTheService() throws Exception {
        tapRow(0);
        click(R.id.pause);
        assertEquals(Paused, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // the paused time blinks every 500 ms
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        click(R.id.play);
        assertEquals(Playing, service.getState());
        // After resuming, the time stays visible across a step that would have hidden it while
        // paused.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        click(R.id.next);
        assertEquals("Second Track", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("First Track", service.getCurrentItem().title);

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would; 5000 ms becomes the
        // service position and shows as 0:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        host.run();
        assertEquals(5000, service.getPosition());
        assertEquals("0:05", text(R.id.time_current));

        click(R.id.stop);
        // Stopping also drops the current track, which empties the title.
        assertEquals(Stopped, service.getState());
        assertFalse(service.hasTrack());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void prevAndNextMoveOnlyTheLocalSelectionWhileAnotherListPlays() throws Exception {
        Playlist other = fixedList("Other/list", Playlist.ShuffleMode.SEQUENTIAL);
        // While the service plays another list, next and prev only move the screen's own
        // selection.
        service.setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        // Two nexts from no selection land on index 1, and prev brings it back to 0.
        assertEquals(1, localList().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, localList().getCurrentIndex());
        // The service's list is never advanced, and nothing starts playing.
        assertEquals(-1, other.getCurrentIndex());
        assertEquals(Stopped, service.getState());
    }

    @Test
    public void shuffleAndRepeatReachPrefsServiceAndIndicators() throws Exception {
        tapRow(0);
        // Modes are stored in this preferences file under PLAYLIST_MODE and REPEAT_MODE as enum
        // names.
        SharedPreferences prefs = activity.getSharedPreferences("com.peldarex.laguanak.AudioActivity", 0);
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // The filter before any toggle marks an inactive indicator; shuffle and repeat share the
        // same active filter.
        ColorFilter inactive = shuffle.getColorFilter();

        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Turning shuffle on builds a shuffle order with one entry per playlist item.
        assertEquals(service.getPlaylist().size(), service.getPlaylist().shuffleOrder.size());
        ColorFilter active = shuffle.getColorFilter();
        assertNotEquals(inactive, active);

        repeat.performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(active, repeat.getColorFilter());

        // The options menu items set the same preferences and service modes as the indicator
        // clicks.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(inactive, shuffle.getColorFilter());
    }

    @Test
    public void shareSendsListeningToText() throws Exception {
        // nothing current: the screen's title
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Laguanak", share());
        // now playing, with the live stream's link
        tapRow(2);
        shadowOf(activity).clickMenuItem(R.id.share);
        // Row 2 is the live stream, so its link on Host.PORT is appended to the text.
        assertEquals("Listening to Laguanak Live http://localhost:8790/live", share());
        // stopped: the current item
        tapRow(1);
        click(R.id.stop);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Second Track", share());

        // a row's context menu
        assertTrue(activity.onContextItemSelected(Host.menuItem(activity, 0, 4)));
        assertEquals("Listening to First Track", share());
    }

    @Test
    public void completedTrackAdvancesByRepeatMode() throws Exception {
        // After 181 s, just past the 180 s duration, ONE_TRACK replays the completed track.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        tapRow(0);
        ShadowLooper.idleMainLooper(181, TimeUnit.SECONDS);
        assertEquals(Playing, service.getState());
        assertEquals("First Track", service.getCurrentItem().title);

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        // With repeat off, the next completion advances to the following row.
        ShadowLooper.idleMainLooper(181, TimeUnit.SECONDS);
        assertEquals("Second Track", service.getCurrentItem().title);

        // the last track ends playback
        tapRow(localList().size() - 1);
        ShadowLooper.idleMainLooper(181, TimeUnit.SECONDS);
        assertEquals(Stopped, service.getState());
    }

    @Test
    public void shuffleWithoutRepeatPlaysEveryRowOnceFromTheTappedOne() throws Exception {
        // Clicking the indicator turns shuffle on, which also fills the screen list's
        // shuffleOrder.
        click(R.id.indicator_shuffle);
        // the row last in the shuffled order still starts a whole play through
        List<Integer> order = localList().shuffleOrder;
        // Starting from the last entry of the shuffled order shows the play-through begins at the
        // tapped row rather than at the order's position.
        tapRow(order.get(order.size() - 1));
        HashSet<String> played = new HashSet<>();
        while (service.getState() == Playing) {
            // Each completion must bring a URI that has not been played yet; the loop ends when
            // playback stops.
            assertTrue(played.add(service.getCurrentItem().uri));
            ShadowLooper.idleMainLooper(181, TimeUnit.SECONDS);
        }
        assertEquals(Stopped, service.getState());
        assertEquals(localList().size(), played.size());
    }

    @Test
    public void playlistFollowsRepeatAndShuffleModes() {
        // OFF stops at both ends and keeps the index; ONE_TRACK repeats only a completed track
        Playlist list = fixedList("F/list", Playlist.ShuffleMode.SEQUENTIAL);
        // Previous is refused at -1. Next then steps 0, 1, 2, whether MANUAL or AUTOMATIC. At the
        // end, AUTOMATIC is refused and the index stays at 2.
        assertEquals(-1, list.previous());
        assertEquals(0, list.next(MANUAL));
        assertEquals(1, list.next(AUTOMATIC));
        assertEquals(2, list.next(MANUAL));
        assertEquals(-1, list.next(AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats index 2 only for an AUTOMATIC advance; a MANUAL next past the end is
        // still refused.
        assertEquals(2, list.next(AUTOMATIC));
        assertEquals(-1, list.next(MANUAL));
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps at both ends: next from 2 gives 0, and previous from 0 gives 2.
        assertEquals(0, list.next(MANUAL));
        assertEquals(2, list.previous());

        // SHUFFLE plays every item once in its shuffled order
        list = fixedList("F/list", Playlist.ShuffleMode.SHUFFLE);
        // Copied so the expected order is fixed before next is called.
        List<Integer> order = new ArrayList<>(list.shuffleOrder);
        assertEquals(3, new HashSet<>(order).size());
        for (int index : order) {
            assertEquals(index, list.next(MANUAL));
        }
        assertEquals(-1, list.next(MANUAL));
        // Next returns the order's entries in turn; after the refusal the current item stays on
        // order[2], so previous goes to order[1].
        assertEquals((int) order.get(1), list.previous());
    }

    @Test
    public void timeFormatterFormats() {
        // Negative input clamps to 0:00. Below an hour the format is m:ss, and from 3600000 ms it
        // is h:mm:ss; for example, 36125000 ms is 36125 s, which is 10 h 2 min 5 s.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:02:05", TimeFormatter.format(36125000));
    }
}
