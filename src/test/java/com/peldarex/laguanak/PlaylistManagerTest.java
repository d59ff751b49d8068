/*
 * Tests Audio182193_PlaylistManager and Playlist's Loader and Expander. The screen is started
 * through Host, and the manager's broadcasts are read back from the shadow application. Manager
 * intents are also handed in directly through startCommand. Between runs, the saved playlist file
 * is edited on disk to set its first title and timestamp, and its age decides whether a start
 * loads it or expands the list again. Feed and live entries are fetched from the content server on
 * Host.PORT.
 */
package com.peldarex.laguanak;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static com.peldarex.laguanak.Audio182193_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Manager actions are this prefix plus LOAD, EXPAND, SAVE or CANCEL.
     */
    private static final String ACTION = "com.peldarex.laguanak.Audio182193.PlaylistManager.action.";
    /**
     * Saved playlist in the app's files directory; sent to the manager as EXTRA_FILENAME.
     */
    private static final String FILE = "Audio182193_playlist.json";
    /**
     * Parallel arrays: entry i holds the title, description and type for link i of the files
     * passed to expand or setTracks.
     */
    private static final String[] TITLES = {"A", "Live", "Feed"};
    private static final String[] DESCRIPTIONS = {"a", "l", "f"};
    private static final String[] TYPES = {"asset", "live", "feed"};
    private final Host host = new Host();

    // per test: a stand-in started by another test JVM may have gone with it
    @Before
    public void content() throws Exception {
        Host.startContentServer();
    }

    @Test
    public void restartWithinADayShowsTheSavedList() throws Exception {
        // One hour old, which is within a day, so the start loads the file instead of expanding.
        saveEdited(3600 * 1000L);
        Audio182193 activity = startScreen().get();
        // the edited file drives the list, and no expand follows the load
        assertEquals(5, rows(activity).getAdapter().getItemCount());
        assertEquals("Saved Title", rowTitle(activity, 0));
        List<String> actions = broadcasts();
        assertTrue(actions.contains(BROADCAST_PLAYLIST_LOADED));
        assertFalse(actions.contains(BROADCAST_PLAYLIST_NOT_LOADED) || actions.contains(BROADCAST_PLAYLIST_EXPANDED));
    }

    @Test
    public void staleSaveIsExpandedAgain() throws Exception {
        // At 25 hours the save is past a day, so loading reports NOT_LOADED with status STALE, and
        // an expand follows that restores the original first title.
        saveEdited(25 * 3600 * 1000L);
        Audio182193 activity = startScreen().get();
        Intent notLoaded = shadowOf(Host.app()).getBroadcastIntents().stream()
                .filter(i -> BROADCAST_PLAYLIST_NOT_LOADED.equals(i.getAction())).findFirst().get();
        assertEquals("STALE", notLoaded.getStringExtra(EXTRA_STATUS));
        assertTrue(broadcasts().contains(BROADCAST_PLAYLIST_EXPANDED));
        assertEquals("First Track", rowTitle(activity, 0));
    }

    @Test
    public void refreshExpandsAgainWithSpinnerUntilExpanded() throws Exception {
        Audio182193 activity = startScreen().get();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // No action view yet: the spinner is an action view that exists only while an expand runs.
        assertNull(MenuItemCompat.getActionView(refresh));
        // Cleared so the later check sees only broadcasts caused by the refresh.
        shadowOf(Host.app()).clearBroadcastIntents();

        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        // peek leaves the EXPAND intent queued, so the spinner can be checked before host.run
        // delivers it and clears the spinner.
        assertEquals(ACTION + "EXPAND", shadowOf(Host.app()).peekNextStartedService().getAction());
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.run();
        assertTrue(broadcasts().contains(BROADCAST_PLAYLIST_EXPANDED));
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(5, rows(activity).getAdapter().getItemCount());
    }

    @Test
    public void unreachableFeedLeavesTheOtherEntries() throws Exception {
        int closedPort;
        // Port 0 picks a free port, which is closed right away, so the feed URL refuses
        // connections.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        String[] files = {"track1.ogg", "http://localhost:" + Host.PORT + "/live",
                "http://localhost:" + closedPort + "/feed.xml"};
        Playlist pl = new Playlist.Expander("id", "folder").expand(files, TITLES, DESCRIPTIONS, TYPES).build();
        // The unreachable feed is dropped, while the asset and the live link remain, with the live
        // one typed LIVE.
        assertEquals(2, pl.size());
        assertEquals("track1.ogg", pl.getLink(0));
        assertEquals(AudioItem.StreamType.LIVE, pl.getItem(1).streamType);
    }

    @Test
    public void feedExpansionHonoursMaxTracksAndSortOrder() {
        // maxTracks 0 keeps every episode, sortOrder 0 lists episode2 first and 1 reverses that,
        // and maxTracks 1 keeps only episode2; the asset row always comes first, as A.
        assertEquals(Arrays.asList("A", "episode2.ogg", "episode1.ogg"), expandFeed(0, 0));
        assertEquals(Arrays.asList("A", "episode1.ogg", "episode2.ogg"), expandFeed(0, 1));
        assertEquals(Arrays.asList("A", "episode2.ogg"), expandFeed(1, 0));
    }

    @Test
    public void cancelEndsFollowingLoadAndExpandCancelled() throws Exception {
        // A current playlist is set so that EXPAND has one; after CANCEL, the following LOAD and
        // EXPAND each broadcast a cancelled status.
        Audio182193_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("id", "folder").build());
        host.startCommand(managerIntent("CANCEL"));
        host.startCommand(managerIntent("LOAD"));
        host.startCommand(managerIntent("EXPAND"));
        assertEquals(Arrays.asList("CANCELLED_LOADING", "CANCELLED_EXPANDING"), errorStatuses());
    }

    @Test
    public void errorsAreBroadcastWithTheirStatus() throws Exception {
        // Without a current playlist, EXPAND and SAVE each fail with their error status.
        Audio182193_PlaylistManager.setCurrentPlaylist(null);
        host.startCommand(managerIntent("EXPAND"));
        host.startCommand(managerIntent("SAVE"));
        // a corrupt file leaves the loader FAILED, which the manager reports as CANCELLED_LOADING
        Files.write(new File(Host.app().getFilesDir(), FILE).toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        host.startCommand(managerIntent("LOAD"));
        assertEquals(Arrays.asList("ERROR_EXPANDING", "ERROR_SAVING", "CANCELLED_LOADING"), errorStatuses());
    }

    @Test
    public void loaderRoundTripKeepsItemsAndModes() throws Exception {
        Playlist.Expander expander = new Playlist.Expander("Audio182193/list", "Audio182193");
        expander.setTracks(new String[] {"track1.ogg", "http://x/live", "http://x/feed.xml"}, TITLES, DESCRIPTIONS, TYPES);
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist saved = expander.build();
        // A non-zero current index lets the round trip show that the index survives.
        saved.setCurrentIndex(2);
        // Mode 0 is Context.MODE_PRIVATE.
        try (DataOutputStream out = new DataOutputStream(Host.app().openFileOutput("round.json", 0))) {
            new Playlist.Loader(saved).write(out);
        }

        Playlist.Loader loader = new Playlist.Loader();
        loader.load(Host.app(), "round.json");
        // The Playlist takes its items, modes, shuffle order and index from the loaded loader.
        Playlist loaded = new Playlist(loader, Host.app());
        assertEquals(Playlist.Loader.LoaderState.LOADED, loader.state);
        // The loaded timestamp must be within 60 s of now, so it records the time of this save.
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
        assertTrue(loaded.isSamePlaylist(saved));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(3, loaded.size());
        assertEquals("Live", loaded.getItem(1).title);
        assertEquals(AudioItem.StreamType.LIVE, loaded.getItem(1).streamType);
        assertEquals("http://x/feed.xml", loaded.getLink(2));

        assertThrows(FileNotFoundException.class, () -> new Playlist.Loader().load(Host.app(), "missing.json"));
    }

    private List<String> expandFeed(int maxTracks, int sortOrder) {
        Playlist.Expander expander = new Playlist.Expander("id", "folder");
        expander.maxTracks = maxTracks;
        expander.sortOrder = sortOrder;
        String[] files = {"track1.ogg", "http://localhost:" + Host.PORT + "/feed.xml"};
        Playlist pl = expander.expand(files, TITLES, DESCRIPTIONS, new String[] {"asset", "feed"}).build();
        // The asset maps to its title and feed episodes to the last path segment of their URI, for
        // example A, episode2.ogg, episode1.ogg.
        return pl.items.stream().map(i -> i.uri.equals("track1.ogg") ? i.title : i.uri.substring(i.uri.lastIndexOf('/') + 1))
                .collect(Collectors.toList());
    }

    private ActivityController<Audio182193> startScreen() throws Exception {
        host.bindAppServices();
        ActivityController<Audio182193> controller = Robolectric.buildActivity(Audio182193.class).setup();
        // Drains the services the screen started, so the list is loaded or expanded before the
        // caller asserts.
        host.run();
        return controller;
    }

    // First start as AppStartTest drives it, then the saved file gets another first title and age
    private void saveEdited(long ageMillis) throws Exception {
        // A full start and exit of the screen, then draining, leaves the saved file written for
        // editing.
        startScreen().pause().stop().destroy();
        host.run();
        File file = new File(Host.app().getFilesDir(), FILE);
        JSONObject save = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        save.getJSONArray("items").getJSONObject(0).put("title", "Saved Title");
        // Backdates the save by ageMillis, which decides between loading the file and a stale
        // re-expand.
        save.put("timestamp", System.currentTimeMillis() - ageMillis);
        Files.write(file.toPath(), save.toString().getBytes(StandardCharsets.UTF_8));
        // Cleared so each test sees only the broadcasts of its own start.
        shadowOf(Host.app()).clearBroadcastIntents();
    }

    private static Intent managerIntent(String action) {
        return new Intent(ACTION + action, null, Host.app(), Audio182193_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, FILE);
    }

    private static List<String> broadcasts() {
        return shadowOf(Host.app()).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    private static List<String> errorStatuses() {
        return shadowOf(Host.app()).getBroadcastIntents().stream()
                .filter(i -> BROADCAST_PLAYLIST_ERROR.equals(i.getAction()))
                .map(i -> i.getStringExtra(EXTRA_STATUS)).collect(Collectors.toList());
    }

    private static RecyclerView rows(Audio182193 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Laid out as in Host.row, so holders exist for the visible rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static String rowTitle(Audio182193 activity, int position) {
        TextView title = rows(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title);
        return title.getText().toString();
    }
}
