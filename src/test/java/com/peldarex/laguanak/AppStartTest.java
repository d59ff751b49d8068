/*
 * Starts the app under Robolectric, opens the list screen and checks that the playlist rows
 * appear. It also checks that the playlist manager's stored status reads SAVED.
 */
package com.peldarex.laguanak;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Runs once, before any of the class's tests.
     */
    @BeforeClass
    public static void content() throws Exception {
        Host.startContentServer();
    }

    @Test
    public void startsFromManifestAndShowsThePlaylist() throws Exception {
        assertTrue(Host.app() instanceof AndromoApplication);
        assertTrue(AppState.Holder.INSTANCE.initialized);

        // App services are bound before the activity is built, and host.run then gives queued work
        // a turn before the list is read.
        Host host = new Host();
        host.bindAppServices();
        ActivityController<Audio182193> controller = Robolectric.buildActivity(Audio182193.class).setup();
        host.run();

        Audio182193 activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A manual measure and layout lets the RecyclerView create view holders; without it,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        // two asset tracks, the live stream and the feed's episodes
        assertEquals(5, list.getAdapter().getItemCount());
        TextView title = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_title);
        assertEquals("First Track", title.getText().toString());
        assertEquals(LoadStatus.SAVED, Audio182193_PlaylistManager.readStatus(activity));
    }
}
