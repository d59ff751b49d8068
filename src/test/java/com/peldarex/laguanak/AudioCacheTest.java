/*
 * Exercises the audio cache through the intents and broadcasts the app uses. send starts a service
 * command and runs the host, a receiver registered in listen collects every cache and downloader
 * broadcast, and await polls the host until a matching one arrives. The tests cover a download and
 * its cache entry across a save, destroy and load, and the list screen's row menu. They also cover
 * an HTML answer, cancelling, an unreadable cache file, the map's Parcel form and the screen's
 * save on stop.
 */
package com.peldarex.laguanak;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.widget.TextView;

import com.peldarex.laguanak.CacheItem.CacheStatus;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static com.peldarex.laguanak.AudioService.State.Playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action, broadcast and extra name used here, as in P + "extra.FROM_URI".
     */
    private static final String P = "com.peldarex.laguanak.";
    /**
     * Written without the prefix; send adds it.
     */
    private static final String DOWNLOAD = "AudioCache.action.DOWNLOAD";
    private static final String EP1 = "http://localhost:8790/episode1.ogg";

    /**
     * JUnit builds a new instance for each test, so each test gets its own Host and an empty
     * received list.
     */
    private final Host host = new Host();
    private final List<Intent> received = new ArrayList<>();

    @BeforeClass
    public static void content() throws Exception {
        Host.startContentServer();
    }

    @Before
    public void listen() {
        // Covers FileDownloader's CANCELLED broadcast and the listed AudioCache broadcasts.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.CANCELLED");
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // Every category on an intent must appear in the filter, so this lets broadcasts that
        // carry the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    // Sends an intent as the app does, with one extra, and delivers what follows
    private void send(String action, String extra, String value) throws Exception {
        // Actions starting with FileDownloader go to FileDownloader, as
        // "FileDownloader.action.CANCEL" does; all others go to AudioCacheService.
        Class<?> type = action.startsWith("FileDownloader") ? FileDownloader.class : AudioCacheService.class;
        // Extra names follow the pattern P + "extra." + extra.
        host.startCommand(new Intent(P + action, null, Host.app(), type).putExtra(P + "extra." + extra, value));
        host.run();
    }

    // Runs the host until a broadcast whose action ends with suffix arrives (FileDownloader works on its own thread)
    private Intent await(String suffix) throws Exception {
        // Makes at most 500 rounds with a 20 ms sleep each, about ten seconds plus host time,
        // before failing.
        for (int i = 0; i < 500; i++) {
            host.run();
            for (Intent intent : received) {
                if (intent.getAction().endsWith(suffix)) {
                    // Removing the match means a later await with the same suffix needs a new
                    // broadcast; the loop returns right after, so iteration does not continue.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no broadcast " + suffix + " in " + received);
    }

    @Test
    public void downloadsOnceAndKeepsEntryAcrossRestart() throws Exception {
        send(DOWNLOAD, "FROM_URI", EP1);
        // The DOWNLOADED broadcast carries the cached file's path in TO_PATH.
        File file = new File(await(".DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        AudioCacheService service = host.service(AudioCacheService.class);
        assertEquals(new File(Host.app().getCacheDir(), "audio"), file.getParentFile());
        // The length matches the file the content server serves, so the whole body was written.
        assertEquals(new File("stubs/content/www/episode1.ogg").length(), file.length());
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(EP1));
        assertTrue(service.isCached(EP1));

        // Offline the cached file is still served, but nothing new is fetched
        ConnectivityManager cm = Host.app().getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Clearing the active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        send(DOWNLOAD, "FROM_URI", EP1);
        assertEquals(file.getPath(), await(".ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        send(DOWNLOAD, "FROM_URI", "http://localhost:8790/episode2.ogg");
        // contains being false shows that no entry was created at all, not just that no file was
        // fetched.
        assertFalse(service.contains("http://localhost:8790/episode2.ogg"));
        // The saved NetworkInfo is put back before the save and load steps.
        shadowOf(cm).setActiveNetworkInfo(network);

        send("AudioCache.action.SAVE_CACHE", "FILENAME", "test_cache.dat");
        await(".SAVED");
        // Destroying all services makes LOAD_CACHE reach a new AudioCacheService instance, which
        // assertNotSame checks.
        host.destroyAll();
        send("AudioCache.action.LOAD_CACHE", "FILENAME", "test_cache.dat");
        await(".LOADED");
        AudioCacheService restarted = host.service(AudioCacheService.class);
        assertNotSame(service, restarted);
        assertTrue(restarted.isCached(EP1));
        // The reloaded entry points to the same file as before the restart.
        assertEquals(file.getPath(), restarted.getFilePath(EP1));
    }

    // Each pick from a row's menu, as a user makes it on the list screen
    private void pick(Audio182193 activity, int row, int group) throws Exception {
        // onContextItemSelected must report the pick as handled.
        assertTrue(activity.onContextItemSelected(Host.menuItem(activity, row, group)));
        host.run();
    }

    /**
     * Text of a row's cache marker, which is "Downloaded", "Downloading" or empty in these tests.
     */
    private static String cacheMark(Audio182193 activity, int row) {
        return ((TextView) Host.row(activity, row).findViewById(R.id.row_cache_marker)).getText().toString();
    }

    @Test
    public void rowMenuDownloadsPlaysFromTheFileCancelsAndDeletes() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // Records each data source the shadow player opens and reports a 180000 ms duration with
        // no preparation delay, so the last entry is always the latest source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(180000, 0);
        });
        host.bindAppServices();
        Audio182193 activity = Robolectric.buildActivity(Audio182193.class).setup().get();
        host.run();
        AudioService player = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // rows: two asset tracks, the live stream, two episodes; only episodes download
        assertNull(Host.menuItem(activity, 0, 12));
        assertNull(Host.menuItem(activity, 2, 11));

        pick(activity, 3, 12);
        File file = new File(await(".DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // Runs the host once more after DOWNLOADED, before the row's marker is read.
        host.run();
        assertEquals("Downloaded", cacheMark(activity, 3));
        pick(activity, 3, 14);
        assertEquals(Playing, player.getState());
        // Playback uses the downloaded file's path rather than the URL.
        assertEquals(DataSource.toDataSource(file.getPath()), played.get(played.size() - 1));
        assertFalse(player.isStreaming());

        // Download and play plays once the file is in
        String episode = player.getPlaylist().getLink(4);
        pick(activity, 4, 11);
        await(".DOWNLOADED");
        host.run();
        assertEquals(episode, player.getCurrentItem().uri);
        // The player's current item is the episode, and the shadow last opened its cache path
        // rather than the URL.
        assertEquals(DataSource.toDataSource(cache.getFilePath(episode)), played.get(played.size() - 1));

        // Deleting a download needs no network
        shadowOf(Host.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // This pick deletes row 3's download while offline; the DELETED broadcast, the missing
        // file and the empty marker confirm it.
        pick(activity, 3, 19);
        await(".DELETED");
        host.run();
        assertFalse(file.exists());
        assertEquals("", cacheMark(activity, 3));

        // a running download shows, and its entry cancels it
        cache.setStatus(episode, CacheStatus.DOWNLOADING);
        host.run();
        assertEquals("Downloading", cacheMark(activity, 4));
        // While the download runs, row 4 offers no group 11 item.
        assertNull(Host.menuItem(activity, 4, 11));
        activity.onContextItemSelected(Host.menuItem(activity, 4, 13));
        // The cancel reaches FileDownloader as a started service intent that carries the episode
        // URI in FROM_URI.
        Intent cancel = shadowOf(Host.app()).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(episode, cancel.getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception {
        // The content server answers this URI with an HTML page, which the cache rejects; the
        // error message names the text/html type.
        String uri = "http://localhost:8790/7.html";
        send(DOWNLOAD, "FROM_URI", uri);
        Intent error = await(".ERROR");
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        AudioCacheService service = host.service(AudioCacheService.class);
        assertEquals(CacheStatus.ERROR, service.getStatus(uri));
        assertFalse(service.isCached(uri));
        // An entry in ERROR still has a file path, but no file exists at it.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // Waiting for DOWNLOADING first means the cancel finds the download running.
        String uri = "http://localhost:8790/live";
        send(DOWNLOAD, "FROM_URI", uri);
        await(".DOWNLOADING");
        send("FileDownloader.action.CANCEL", "FROM_URI", uri);
        await("FileDownloader.broadcast.CANCELLED");
        AudioCacheService service = host.service(AudioCacheService.class);
        assertEquals(CacheStatus.CANCELLED, service.getStatus(uri));
        String path = service.getFilePath(uri);
        // Neither the finished file nor its .part file remains.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    @Test
    public void unreadableCacheFileAnswersErrorAndKeepsTheMap() throws Exception {
        // Plain text in the private cache file makes the load fail.
        try (OutputStream out = Host.app().openFileOutput("test_cache.dat", 0)) {
            out.write("not a cache file".getBytes());
        }
        AudioCacheService service = host.service(AudioCacheService.class);
        // Held so the test can check that the failed load keeps the current map object.
        CacheManager map = service.cache;
        send("AudioCache.action.LOAD_CACHE", "FILENAME", "test_cache.dat");
        await(".ERROR");
        assertSame(map, service.cache);
        // The failed load does not record the file name.
        assertEquals("", service.loadedFileName);
    }

    // On a device the map reaches the saver, and comes back from the loader, through a Parcel
    @Test
    public void cacheMapSurvivesParcel() {
        AudioCacheMap map = new AudioCacheMap();
        map.setFilePath(EP1, "/cache/audio/a.ogg");
        map.setDownloaded(EP1, true);
        map.setProgressStatus(EP1, 42, CacheStatus.READY);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // setDataPosition(0) rewinds the Parcel so that reading starts where writing began.
        parcel.setDataPosition(0);
        CacheItem item = AudioCacheMap.CREATOR.createFromParcel(parcel).getItem(EP1);
        // Joining the four fields lets one assertion check the status, downloaded flag, path and
        // progress.
        assertEquals("READY true /cache/audio/a.ogg 42", item.status + " " + item.downloaded + " " + item.filePath + " " + item.progress);
    }

    @Test
    public void listScreenSwitchesCacheServiceToItsFileAndSavesItOnStop() throws Exception {
        host.bindAppServices();
        ActivityController<Audio182193> screen = Robolectric.buildActivity(Audio182193.class).setup();
        host.run();
        // No such file yet: the loader answers with an empty map and the service takes the name
        assertEquals("Audio182193_cache.dat", host.service(AudioCacheService.class).loadedFileName);
        // The started service outlives the screen, so the screen saves its map
        screen.stop();
        host.run();
        assertEquals("Audio182193_cache.dat", await(".SAVED").getStringExtra(P + "extra.FILENAME"));
    }
}
