/*
 * Runs on the IntentService worker thread, one intent at a time. getDirectory picks the public
 * folder and copy writes the audio there. The copy is then inserted into MediaStore with the flags
 * for its type, and its new content URI becomes the default. An IOException at any step ends in an
 * ERROR reply, and all replies go out through broadcast.
 */
package com.peldarex.laguanak;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies an item's audio into the shared ringtones, notifications or alarms folder, adds the copy
 * to MediaStore and makes it the system default sound of that type. Answers with RINGTONE_SET or
 * ERROR (with ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
    /**
     * These are request extras, except ERROR_MESSAGE, which travels on the ERROR reply.
     */
    private static final String EXTRA_AUDIO_ITEM     = "com.peldarex.laguanak.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER   = "com.peldarex.laguanak.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE  = "com.peldarex.laguanak.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_ERROR_MESSAGE  = "com.peldarex.laguanak.SetRingtoneService.ERROR_MESSAGE";

    private static final String RINGTONE_SET         = "com.peldarex.laguanak.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR                = "com.peldarex.laguanak.SetRingtoneService.ERROR";

    /**
     * Milliseconds, applied separately to connecting and to each read of a remote copy.
     */
    private static final int TIMEOUT = 10000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        try {
            File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
            // The mkdirs result is ignored; if the folder is still missing, opening the output
            // file throws and the ERROR reply follows.
            dir.mkdirs();
            // Named after the last path segment of the item URI, so an existing file of that name
            // in the folder is overwritten.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            copy(item, folder, file);

            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
            // Exactly one flag is true for the three known types; any other type gets the
            // ringtones folder but no flag.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            // getContentUriForPath picks the MediaStore audio table for the volume the path lies
            // on.
            Uri newUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
            if (newUri == null) {
                // A null row URI becomes an IOException so that it takes the same ERROR reply.
                throw new IOException("MediaStore did not add " + path);
            }

            // This step needs the inserted row's content URI, which is why it comes last.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);

            broadcast(new Intent(RINGTONE_SET));
        } catch (IOException e) {
            e.printStackTrace();
            Intent error = new Intent(ERROR);
            error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
            broadcast(error);
        }
    }

    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                return Environment.DIRECTORY_NOTIFICATIONS;
            }
            case RingtoneManager.TYPE_ALARM: {
                return Environment.DIRECTORY_ALARMS;
            }
            default: {
                return Environment.DIRECTORY_RINGTONES;
            }
        }
    }

    private static String getMimeType(String fileName) {
        String mimeType = null;
        int dot = fileName.lastIndexOf('.');
        if (dot != -1) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
        }
        return mimeType != null ? mimeType : "audio/*";
    }

    // An asset is read from the playlist's asset folder, anything else from its URL
    private void copy(AudioItem item, String folder, File file) throws IOException {
        // Stays null for assets, so only HTTP copies are disconnected.
        HttpURLConnection connection = null;
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder + "/" + item.uri);
        } else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            in = connection.getInputStream();
        }

        // The nested finally blocks close the output first, then always the input and connection,
        // even when the output file cannot be created.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(Intent intent) {
        // Receivers that filter on the default category match this intent, and setPackage limits
        // delivery to this app.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
