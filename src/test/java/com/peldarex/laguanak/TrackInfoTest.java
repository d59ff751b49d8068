package com.peldarex.laguanak;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Playlist position of the live row, used both as the menu item id and as the playlist index.
     */
    private static final int LIVE = 2;
    /**
     * Kept so a test can recreate the screen and then fetch the new activity.
     */
    private ActivityController<Audio182193> screen;
    private Audio182193 activity;
    private HttpServer status;
    /**
     * Read on the server thread and changed by the test between requests, hence volatile.
     */
    private volatile String page;
    /**
     * A count of 0 lets the handler answer at once, and a test that sets 1 holds the reply until
     * countDown.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    /**
     * Counts status-page requests, so a test can show that a remembered bad stream is not fetched
     * again.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @BeforeClass
    public static void content() throws Exception {
        Host.startContentServer();
    }

    @Before
    public void start() throws Exception {
        Host host = new Host();
        host.bindAppServices();
        screen = Robolectric.buildActivity(Audio182193.class).setup();
        activity = screen.get();
        host.run();
    }

    /**
     * The item id is the row position and group 6 is the group these tests use for track info;
     * onContextItemSelected must report the item handled.
     */
    private void trackInfo(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        assertTrue(activity.onContextItemSelected(item));
    }

    // The tasks run on AsyncTask's executor; their results come back through the main looper
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 15 s, idling the main looper on each pass so posted results
        // run, and returns without idling if already done.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    private static Dialog awaitInfoDialog() throws InterruptedException {
        // AlertDialog here is the support class, which ProgressDialog does not extend, so the
        // progress dialog never satisfies this wait.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void liveStreamShowsStandInStatus() throws Exception {
        trackInfo(LIVE);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is shown synchronously, before the task can finish.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        Dialog info = awaitInfoDialog();
        assertEquals("Laguanak Live\n\nStand-in Live Loop", text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        // (?s) lets .* match across line breaks, since the listener count varies.
        assertTrue(status, status.matches("(?s)Stream is online\nListeners: .*\nMaximum listeners: 32\nBitrate: 128 kbps"));
    }

    @Test
    public void assetTrackShowsTitleDescriptionAndEmbeddedTitle() throws Exception {
        // The retriever is given the asset's embedded title for the descriptor the app opens
        AssetFileDescriptor afd = Host.app().getAssets().openFd("Audio182193/track1.ogg");
        // Keys each descriptor by its start offset, so the key registered below matches the
        // descriptor the app opens on the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "track1@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("track1@" + afd.getStartOffset()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
        // Only the test's own descriptor is closed, and the registered metadata stays.
        afd.close();

        trackInfo(0);
        Dialog info = awaitInfoDialog();
        assertEquals("First Track\n\nTone A", text(info, R.id.title_text));
        assertEquals("A short tone at 440 Hz.", text(info, R.id.description_text));
    }

    // Android shows the progress again on the recreated screen before its playlist has loaded
    // again; Robolectric keeps no managed dialogs across recreate, so the test shows it as
    // Android would
    @Test
    public void assetInfoFetchSurvivesRecreation() throws Exception {
        trackInfo(0);
        screen.recreate();
        activity = screen.get();
        activity.showDialog(3);
        awaitInfoDialog();
        // The title reaching the recreated activity shows the result was delivered to the new
        // instance.
        assertEquals("First Track", activity.trackInfoTitle);
    }

    // Android would prepare dialog 2 anew on each show; Robolectric prepares it only once, so
    // later requests are checked in the fields it is filled from
    @Test
    public void statusPageRulesAndBadStreamRemembered() throws Exception {
        // Fields trace as: 3 listeners, 1 online, 5 peak, 32 maximum, 4 unique, 64 kbps, and
        // everything after the sixth comma, including commas, is the title, with &amp; decoded to
        // &.
        AudioItem live = liveAtLocalStatusPage("<html><body>3,1,5,32,4,64,Song, with &amp; commas</body></html>");
        trackInfo(LIVE);
        Dialog info = awaitInfoDialog();
        assertEquals("Laguanak Live\n\nSong, with & commas", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (4 unique)\nPeak listeners: 5\nMaximum listeners: 32\n"
                + "Bitrate: 64 kbps", text(info, R.id.shoutcast_text));
        info.dismiss();

        // Only three fields, so the page is taken as bad and the stream's uri is recorded in
        // lastBadHtml.
        page = "<html><body>1,1,2</body></html>";
        trackInfo(LIVE);
        awaitInfoDialog().dismiss();
        assertEquals(live.uri, activity.lastBadHtml);
        assertEquals("Laguanak Live", activity.trackInfoTitle);
        assertEquals("", activity.trackInfoShoutcast);

        // The remembered bad uri means no task is started, yet a dialog still shows, and requests
        // stays at 2.
        trackInfo(LIVE);
        assertNull(activity.trackInfoTask);
        awaitInfoDialog();
        assertEquals(2, requests.get());
    }

    @Test
    public void cancellingProgressCancelsTask() throws Exception {
        // Holding the reply keeps the task running while the progress dialog is cancelled.
        hold = new CountDownLatch(1);
        liveAtLocalStatusPage("<html><body>1,1,1,32,1,128,Held</body></html>");
        trackInfo(LIVE);
        TrackInfoTask<?> task = activity.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        // Idling lets the cancel listener run before the task and field are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);

        // Releasing the server lets the background work end, and a cancelled task must never show
        // the info dialog.
        hold.countDown();
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    // Points the live row at a status page served here, answered once `hold` opens
    private AudioItem liveAtLocalStatusPage(String body) throws Exception {
        page = body;
        // Port 0 picks a free port, read back below for the stream uri.
        status = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is answered, so the app must request that path on the stream's host and
        // port; any other path gets the server's 404.
        status.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            try {
                // If the latch never opens, the reply still goes out after 15 s, and an interrupt
                // only restores the flag before replying.
                hold.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        status.start();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Changes the adapter's own playlist item in place, so selecting the row uses the local
        // uri.
        AudioItem live = ((AudioListAdapter) list.getAdapter()).playlist.getItem(LIVE);
        live.uri = "http://127.0.0.1:" + status.getAddress().getPort() + "/live";
        return live;
    }

    @After
    public void stopStatusPage() {
        // status stays null in tests that never start a status page.
        if (status != null) {
            status.stop(0);
        }
    }
}
