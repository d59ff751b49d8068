/*
 * Runs each download as a task on a single-thread executor, so downloads are serial and stay off
 * the main thread. The downloads map is shared: the main thread adds uris and sets cancel flags in
 * onStartCommand, and the worker polls the flag before connecting and after each read, then
 * removes the uri when done. Results reach the app only as package-limited broadcasts keyed by
 * FROM_URI, and each task ends with stopSelf(startId).
 */
package com.peldarex.laguanak;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time in the order asked, and broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops a queued or running
 * download of that uri. The service stops itself once every command it got is done.
 */
public class FileDownloader extends Service {
    /**
     * The action that marks a uri cancelled; any other action starts a download.
     */
    private static final String CANCEL             = "com.peldarex.laguanak.FileDownloader.action.CANCEL";

    /**
     * Every broadcast carries FROM_URI. DOWNLOADING and DOWNLOADED add TO_PATH, DOWNLOADED also
     * adds AUTOPLAY, and ERROR adds ERROR_MESSAGE.
     */
    private static final String DOWNLOADING        = "com.peldarex.laguanak.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADED         = "com.peldarex.laguanak.FileDownloader.broadcast.DOWNLOADED";
    private static final String CANCELLED          = "com.peldarex.laguanak.FileDownloader.broadcast.CANCELLED";
    private static final String ERROR              = "com.peldarex.laguanak.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI     = "com.peldarex.laguanak.extra.FROM_URI";
    private static final String EXTRA_TO_PATH      = "com.peldarex.laguanak.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY     = "com.peldarex.laguanak.extra.AUTOPLAY";
    private static final String EXTRA_OVERWRITE    = "com.peldarex.laguanak.extra.OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = "com.peldarex.laguanak.extra.ACCEPT_HEADER";
    /**
     * A list of lower-case MIME types without parameters; a response of one of these types fails
     * the download.
     */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.peldarex.laguanak.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.peldarex.laguanak.extra.ERROR_MESSAGE";

    private ExecutorService executor;

    // Uris queued or downloading, each with its cancel flag
    private final ConcurrentHashMap<String, Boolean> downloads = new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (CANCEL.equals(intent.getAction())) {
            // Only a uri that is queued or downloading can be cancelled.
            downloads.replace(intent.getStringExtra(EXTRA_FROM_URI), true);
            // This is queued behind earlier tasks, so this stopSelf cannot end the service while
            // those tasks still run.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    stopSelf(startId);
                }
            });
        } else {
            // Registering a uri again clears any earlier cancel flag for it.
            downloads.put(intent.getStringExtra(EXTRA_FROM_URI), false);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    stopSelf(startId);
                }
            });
        }
        // If the system kills the process, the service is not restarted, so commands still pending
        // then are dropped.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean isCancelled(String uri) {
        // An unknown uri has no flag and reads as not cancelled.
        return Boolean.TRUE.equals(downloads.get(uri));
    }

    // Runs on the worker thread.
    private void download(Intent intent) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        File target = new File(path);
        // The file is written beside the target and renamed when complete, so a file at the
        // target path is always whole.
        File temp = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            // This catches a cancel that arrived while the request was still queued.
            if (isCancelled(uri)) {
                broadcastCancelled(uri);
                return;
            }
            // Unless OVERWRITE is set, an existing file counts as done, with no network access and
            // no DOWNLOADING broadcast.
            if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
                broadcastDownloaded(intent);
                return;
            }

            Intent bcIntent = newBroadcast(DOWNLOADING, uri);
            bcIntent.putExtra(EXTRA_TO_PATH, path);
            sendBroadcast(bcIntent);

            // A malformed uri, a timeout or any other IOException from here on ends in the ERROR
            // broadcast.
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status but 200, including other 2xx codes, is an error.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg" before
            // the lookup.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + ": " + uri);
            }

            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                // The cancel flag is checked after each read of up to 8192 bytes, so a cancel
                // takes effect within one buffer and the bytes just read are not written.
                while ((n = in.read(buffer)) != -1) {
                    if (isCancelled(uri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                }
            }
            // This is checked after try-with-resources has closed both streams, so the partial
            // file can be deleted.
            if (cancelled) {
                temp.delete();
                broadcastCancelled(uri);
                return;
            }
            // renameTo returns false instead of throwing, hence the explicit exception.
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to rename " + temp + " to " + target);
            }
            broadcastDownloaded(intent);
        } catch (IOException e) {
            // Removes whatever part was written, so a later attempt starts clean.
            temp.delete();
            Intent bcIntent = newBroadcast(ERROR, uri);
            bcIntent.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
            sendBroadcast(bcIntent);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // This runs on every exit from the try, so a finished, failed or cancelled uri leaves
            // the map and a later CANCEL for it does nothing.
            downloads.remove(uri);
        }
    }

    private Intent newBroadcast(String action, String uri) {
        Intent bcIntent = new Intent(action);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits delivery to receivers in this app.
        bcIntent.setPackage(getPackageName());
        bcIntent.putExtra(EXTRA_FROM_URI, uri);
        return bcIntent;
    }

    private void broadcastDownloaded(Intent intent) {
        // Used both for a fresh download and for a file that is already present.
        Intent bcIntent = newBroadcast(DOWNLOADED, intent.getStringExtra(EXTRA_FROM_URI));
        bcIntent.putExtra(EXTRA_TO_PATH, intent.getStringExtra(EXTRA_TO_PATH));
        bcIntent.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        sendBroadcast(bcIntent);
    }

    private void broadcastCancelled(String uri) {
        sendBroadcast(newBroadcast(CANCELLED, uri));
    }
}
