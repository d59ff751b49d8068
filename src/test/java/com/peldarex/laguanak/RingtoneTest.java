/*
 * Tests setting a list row as the ringtone, notification or alarm sound. A provider registered
 * under MediaStore.AUTHORITY records every inserted row, and external storage is marked mounted.
 * Context menu selections with group 1, 2 or 3 then go to the activity, and Host runs the services
 * they start. Each default sound URI is checked against its inserted row, which must carry the
 * type flag and point at a copy equal to the track asset. Further tests walk the WRITE_SETTINGS
 * and storage permission requests, and the toasts shown when a sound cannot be set.
 */
package com.peldarex.laguanak;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Host host = new Host();
    private Audio182193 activity;
    private Media media;

    /** The device's media provider: keeps added rows, all audio. */
    public static class Media extends ContentProvider {
        /**
         * Rows are kept in insert order, and the id returned for a row is its 1-based place, so id
         * n is rows.get(n - 1).
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return "audio/ogg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @BeforeClass
    public static void content() throws Exception {
        Host.startContentServer();
    }

    @Before
    public void start() throws Exception {
        // Registered under the media store authority, so the app's inserts land in this instance,
        // which the asserts read back.
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // Mounted for every test; the last refusal case unmounts it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.bindAppServices();
        activity = Robolectric.buildActivity(Audio182193.class).setup().get();
        host.run();
    }

    private void contextMenu(int group, int position) throws Exception {
        // The item id carries the row position and the group id selects the sound type: 1
        // ringtone, 2 notification, 3 alarm.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
        host.run();
    }

    private void assertDefaultIsCopyOfFirstTrack(int type, int row, String flag) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(Host.app(), type);
        // The default's URI id must be the provider row inserted for this type.
        assertEquals(row, ContentUris.parseId(uri));
        ContentValues values = media.rows.get(row - 1);
        assertTrue(values.getAsBoolean(flag));
        File copy = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        try (InputStream track = Host.app().getAssets().open("Audio182193/track1.ogg")) {
            // The copy must match track1.ogg byte for byte, which is row 0's file.
            assertArrayEquals(track.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    private static void writeSettings(int mode) {
        // Sets the app-op mode for WRITE_SETTINGS for this app's uid and package, which decides
        // whether default sounds may be changed directly.
        shadowOf(Host.app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), Host.app().getPackageName(), mode);
    }

    @Test
    public void setsEachDefaultSoundToTheTracksCopy() throws Exception {
        shadowOf(Host.app()).grantPermissions(STORAGE);
        // Three selections of row 0 insert rows 1, 2 and 3 in that order, so each type finds its
        // copy at that id.
        contextMenu(1, 0);
        contextMenu(2, 0);
        contextMenu(3, 0);
        assertDefaultIsCopyOfFirstTrack(RingtoneManager.TYPE_RINGTONE, 1, MediaStore.Audio.Media.IS_RINGTONE);
        assertDefaultIsCopyOfFirstTrack(RingtoneManager.TYPE_NOTIFICATION, 2, MediaStore.Audio.Media.IS_NOTIFICATION);
        assertDefaultIsCopyOfFirstTrack(RingtoneManager.TYPE_ALARM, 3, MediaStore.Audio.Media.IS_ALARM);
        // One RINGTONE_SET broadcast is sent per sound set.
        assertEquals(3, shadowOf(Host.app()).getBroadcastIntents().stream()
                .filter(i -> "com.peldarex.laguanak.SetRingtoneService.RINGTONE_SET".equals(i.getAction())).count());
    }

    // Without WRITE_SETTINGS: confirm, the settings screen, back with the grant, then the storage
    // permission request whose code maps menu type 3 to TYPE_ALARM
    @Test
    public void asksForWriteSettingsThenStorage() throws Exception {
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(3, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals("package:com.peldarex.laguanak", settings.intent.getDataString());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Coming back from settings with the op now allowed leads to the storage permission
        // request; its code is read back and answered as granted.
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        shadowOf(Host.app()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(code, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        // Only the alarm was set, so its copy is provider row 1.
        assertDefaultIsCopyOfFirstTrack(RingtoneManager.TYPE_ALARM, 1, MediaStore.Audio.Media.IS_ALARM);
    }

    @Test
    public void refusalsGiveTheirToasts() throws Exception {
        shadowOf(Host.app()).grantPermissions(STORAGE);
        // Row 2 is the live stream, which cannot become a notification sound.
        contextMenu(2, 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // Without a phone radio, a ringtone is refused.
        shadowOf(Host.app().getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        contextMenu(1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, no copy can be made for the alarm.
        contextMenu(3, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        // None of the refusals inserted a media row.
        assertTrue(media.rows.isEmpty());
    }
}
