/*
 * Runs a local audio download cache as an Android service: it holds an AudioCacheMap of items
 * keyed by uri, answers CacheManager calls by forwarding to that map, and takes work either from
 * bound clients or from start intents dispatched in onStartCommand. Downloads, saves and loads of
 * the map are handed to the FileDownloader, AudioCacheSaver and AudioCacheLoader services. Their
 * result broadcasts come back to three receivers registered in onCreate, which update item state
 * and re-broadcast under this service's own action names. Status changes in the map become a
 * STATUS_CHANGE broadcast and also reach the optional external listener. Only the latest save and
 * load are tracked by file name, a load parked in pendingLoadFileName starts once the current save
 * ends, and onDestroy saves the map back to the last loaded file before dropping it.
 */
package com.peldarex.laguanak;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheManager itself, so callers can use the service in place of the map it wraps.
 */
public class AudioCacheService extends Service implements CacheManager {
    /**
     * Actions this service broadcasts; every one is sent with CATEGORY_DEFAULT, so a receiver's
     * filter must include that category to match.
     */
    private static final String ALREADY_IN_CACHE   = "com.peldarex.laguanak.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String STATUS_CHANGE      = "com.peldarex.laguanak.AudioCache.broadcast.STATUS_CHANGE";
    private static final String ERROR              = "com.peldarex.laguanak.AudioCache.broadcast.ERROR";
    private static final String DELETED            = "com.peldarex.laguanak.AudioCache.broadcast.DELETED";
    private static final String CANCELLED          = "com.peldarex.laguanak.AudioCache.broadcast.CANCELLED";
    private static final String DOWNLOADING        = "com.peldarex.laguanak.AudioCache.broadcast.DOWNLOADING";
    private static final String DOWNLOADED         = "com.peldarex.laguanak.AudioCache.broadcast.DOWNLOADED";
    private static final String LOADED             = "com.peldarex.laguanak.AudioCache.broadcast.LOADED";
    private static final String SAVED              = "com.peldarex.laguanak.AudioCache.broadcast.SAVED";

    /**
     * Actions accepted by onStartCommand; START and SET_ITEM only start the service and do nothing
     * more.
     */
    private static final String START              = "com.peldarex.laguanak.AudioCache.action.START";
    private static final String SET_ITEM           = "com.peldarex.laguanak.AudioCache.action.SET_ITEM";
    private static final String SAVE_CACHE         = "com.peldarex.laguanak.AudioCache.action.SAVE_CACHE";
    private static final String LOAD_CACHE         = "com.peldarex.laguanak.AudioCache.action.LOAD_CACHE";
    private static final String DOWNLOAD           = "com.peldarex.laguanak.AudioCache.action.DOWNLOAD";
    private static final String DELETE             = "com.peldarex.laguanak.AudioCache.action.DELETE";

    /**
     * Result actions of FileDownloader, matched by FileDownloaderReceiver.
     */
    private static final String FILE_DOWNLOADER_DOWNLOADED  = "com.peldarex.laguanak.FileDownloader.broadcast.DOWNLOADED";
    private static final String FILE_DOWNLOADER_DOWNLOADING = "com.peldarex.laguanak.FileDownloader.broadcast.DOWNLOADING";
    private static final String FILE_DOWNLOADER_CANCELLED   = "com.peldarex.laguanak.FileDownloader.broadcast.CANCELLED";
    private static final String FILE_DOWNLOADER_ERROR       = "com.peldarex.laguanak.FileDownloader.broadcast.ERROR";

    /**
     * Result actions of AudioCacheSaver, matched by AudioCacheSaverReceiver.
     */
    private static final String SAVER_SAVED        = "com.peldarex.laguanak.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED    = "com.peldarex.laguanak.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR        = "com.peldarex.laguanak.AudioCacheSaver.broadcast.ERROR";

    /**
     * Result actions of AudioCacheLoader, matched by AudioCacheLoaderReceiver.
     */
    private static final String LOADER_LOADED      = "com.peldarex.laguanak.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_CANCELLED   = "com.peldarex.laguanak.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR       = "com.peldarex.laguanak.AudioCacheLoader.broadcast.ERROR";

    /**
     * Extra keys shared with the helper services and with receivers of this service's broadcasts;
     * EXTRA_FILE carries a uri, not a path.
     */
    private static final String EXTRA_FROM_URI     = "com.peldarex.laguanak.extra.FROM_URI";
    private static final String EXTRA_TO_PATH      = "com.peldarex.laguanak.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY     = "com.peldarex.laguanak.extra.AUTOPLAY";
    private static final String EXTRA_OVERWRITE    = "com.peldarex.laguanak.extra.OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = "com.peldarex.laguanak.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.peldarex.laguanak.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_FILE         = "com.peldarex.laguanak.extra.FILE";
    private static final String EXTRA_STATUS       = "com.peldarex.laguanak.extra.STATUS";
    private static final String EXTRA_ERROR_MESSAGE = "com.peldarex.laguanak.extra.ERROR_MESSAGE";
    private static final String EXTRA_FILENAME     = "com.peldarex.laguanak.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE  = "com.peldarex.laguanak.extra.AUDIO_CACHE";

    /**
     * Used when a SAVE_CACHE or LOAD_CACHE intent has no EXTRA_FILENAME or an empty one.
     */
    private static final String DEFAULT_CACHE_FILENAME = "com.peldarex.laguanak_cache.dat";

    private final Handler handler = new Handler();
    /**
     * Set when a save starts and cleared when its result arrives or the service is destroyed.
     */
    private boolean saving;
    /**
     * Name of the save in progress, "" when none; saveCache drops a request for this same name,
     * and only saver results carrying it are acted on.
     */
    private String saveFileName;
    private boolean loading;
    /**
     * Name of the load in progress, "" when none; used the same way as saveFileName, for loader
     * results.
     */
    private String loadFileName;
    /**
     * pendingLoadFileName names a load to start once the current save ends; loadedFileName is the
     * file the current map came from, and onDestroy saves back to it.
     */
    String pendingLoadFileName, loadedFileName;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Backing map for every CacheManager call; a finished load replaces it, and onDestroy sets it
     * to null.
     */
    CacheManager cache;

    /**
     * External listener, told of each status change after the STATUS_CHANGE broadcast goes out.
     */
    private CacheListener listener;

    /**
     * The strings start empty so the equals and length checks in loadCache and the saver receiver
     * work before anything is loaded; the map exists at once, so forwarding calls made before
     * onCreate are served.
     */
    public AudioCacheService() {
        super();
        loadedFileName = "";
        pendingLoadFileName = "";
        cache = new AudioCacheMap();
    }

    /**
     * The CacheManager methods below forward to cache; when it is null, as after onDestroy, they
     * return an empty item, "" or NONE, or do nothing.
     */
    @Override
    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        // Only one listener is kept; a new call replaces the previous one, and null stops
        // notifications.
        this.listener = listener;
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if(cache != null)cache.setProgress(uri, progress);
    }

    @Override
    public final void setProgressStatus(String uri, int progress, CacheItem.CacheStatus status) {
        if(cache != null)cache.setProgressStatus(uri, progress, status);
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheStatus status) {
        if(cache != null)cache.setStatus(uri, status);
    }

    @Override
    public final void setFilePath(String uri, String path) {
        if(cache != null)cache.setFilePath(uri, path);
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if(cache != null)cache.setDownloaded(uri, downloaded);
    }

    /**
     * Returns true when the file is already present or a download was started, and false for a
     * null cache, a null or empty uri, or no network. overwrite only decides whether the
     * cached-file shortcut is tried; the downloader is always sent EXTRA_OVERWRITE false.
     */
    public final boolean download(final String uri, boolean overwrite, boolean autoPlay) {
        if(cache != null && uri != null && uri.length() > 0) {
            // A cached entry whose file no longer exists on disk falls through and is downloaded
            // again.
            if (!overwrite && cache.isCached(uri)) {
                final String path = cache.getFilePath(uri);
                if(new File(path).exists()) {
                    // READY plus an ALREADY_IN_CACHE broadcast lets clients handle this like a
                    // finished download, with the same uri, path and autoplay extras.
                    cache.setStatus(uri, CacheItem.CacheStatus.READY);

                    Intent bcIntent = new Intent();
                    bcIntent.setAction(ALREADY_IN_CACHE);
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcIntent.putExtra(EXTRA_FROM_URI, uri);
                    bcIntent.putExtra(EXTRA_TO_PATH, path);
                    bcIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);

                    sendBroadcast(bcIntent);
                    return true;
                }
            }
            // With no network nothing is queued, the status is left as it was and the method
            // returns false.
            if (NetworkUtil.isAvailable()) {
                // Mark the item as queued.
                cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);

                // Create the cache directory if it does not exist.
                File f = new File(cache.getCacheDirPath());
                // mkdirs also creates missing parent directories and returns false when the
                // directory already exists.
                f.mkdirs();

                // The path is generated and stored before the downloader starts, so
                // getFilePath(uri) already answers while the download runs.
                final String path = cache.generateFilePath(uri);
                cache.setFilePath(uri, path);

                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra(EXTRA_FROM_URI, uri);
                download.putExtra(EXTRA_TO_PATH, cache.getFilePath(uri));
                // The request asks for audio and lists text/html as unacceptable; the receiver
                // reads the autoplay flag back from the DOWNLOADED broadcast.
                download.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                download.putExtra(EXTRA_AUTOPLAY, autoPlay);
                download.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> mimeExpected = new ArrayList<>();
                mimeExpected.add("text/html");
                download.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeExpected);
                startService(download);

                return true;
            }
        }
        return false;
    }

    /**
     * Generic error with no message and an empty EXTRA_FILE, sent when a load or save fails or a
     * download error arrives without a message.
     */
    final void broadcastError() {
        Intent bcIntent = new Intent();
        bcIntent.setAction(AudioCacheService.ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(EXTRA_FILE, "");
        sendBroadcast(bcIntent);
    }

    /**
     * The status goes out as its enum name, for example DOWNLOADING, and the uri as EXTRA_FILE.
     */
    final void broadcastStatus(String uri, CacheItem.CacheStatus status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILE, uri);
        sendBroadcast(broadcastIntent);
    }


    @Override
    public final boolean contains(String uri) {
        return cache != null && cache.contains(uri);
    }

    @Override
    public final boolean isCached(String uri) {
        return cache != null && cache.isCached(uri);
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String uri) {
        return cache != null ? cache.getStatus(uri) : CacheItem.CacheStatus.NONE;
    }

    @Override
    public final String getFilePath(String uri) {
        return cache != null ? cache.getFilePath(uri) : "";
    }

    @Override
    public final String getAlias(String uri) {
        return cache != null ? cache.getAlias(uri) : "";
    }

    @Override
    public final String generateFilePath(String uri) {
        return cache != null ? cache.generateFilePath(uri) : "";
    }

    /**
     * Hands the whole map to AudioCacheSaver as an extra. Empty names and a null map are ignored,
     * and a call for the name already being saved is dropped: saveCache("a") twice before SAVED
     * arrives starts one save.
     */
    final void saveCache(String filename) {
        if(filename != null && filename.length() > 0 && cache != null) {
            if(!filename.equals(saveFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The cast requires cache to be an AudioCacheMap, which is what the constructor,
                // onCreate and the loader receiver put there.
                intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
                intent.putExtra(EXTRA_FILENAME, filename);
                saving = true;
                saveFileName = filename;
                startService(intent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader unless a load of the same name is in progress; the map itself is
     * replaced only when the loader's LOADED broadcast arrives.
     */
    final void loadCache(String filename) {
        if(filename != null && filename.length() > 0 && cache != null) {
            if(!filename.equals(loadFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loading = true;
                loadFileName = filename;
                startService(intent);
                // A load started here for the parked name clears it, so the saver receiver does
                // not start it a second time.
                if(filename.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Returns true for any cached uri, even when its path is empty and nothing is done; false when
     * the cache is null, the uri is null or empty, or the item is not cached.
     */
    public final boolean deleteCachedFile(final String uri) {
        if(cache != null && uri != null && uri.length() > 0 && cache.isCached(uri)) {
            final String path = cache.getFilePath(uri);
            if(path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    // DeleteTask deletes the file off the calling thread; the map is updated only
                    // in the callback, so until then the entry still reads as downloaded.
                    DeleteTask task = new DeleteTask(new DeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            if (success) {
                                cache.setDownloaded(uri, false);
                                // After a delete the item stays in the map with downloaded false
                                // and status READY, so it can be fetched again.
                                cache.setStatus(uri, CacheItem.CacheStatus.READY);
                                broadcastDeleteStatus(uri, path);
                            } else {
                                // The message comes from a string resource with the path filled
                                // in, and goes out with the uri.
                                final String errorMessage = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                                broadcastError(uri, errorMessage);
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // When the file is already gone the entry is reset the same way, but no
                    // DELETED broadcast is sent.
                    cache.setDownloaded(uri, false);
                    cache.setStatus(uri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    final private void broadcastDeleteStatus(String uri, String path) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(AudioCacheService.DELETED);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        bcIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        sendBroadcast(bcIntent);
    }

    final private void broadcastError(String uri, String errorMessage) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(AudioCacheService.ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        bcIntent.putExtra(EXTRA_FILE, uri);
        sendBroadcast(bcIntent);
    }

    /**
     * Sent when a load or save is cancelled; carries the file name, not a uri.
     */
    final void broadcastCancelled(String filename) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(CANCELLED);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(bcIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // A null map or the EMPTY constant is replaced by a fresh map so the listener below is
        // never attached to either.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Every status change in the map becomes a STATUS_CHANGE broadcast and is then passed to
        // the external listener; a newly loaded map gets the same wiring in the loader receiver.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChange(String uri, CacheItem.CacheStatus status) {
                broadcastStatus(uri, status);
                if(listener != null) listener.onStatusChange(uri, status);
            }
        });
        // Each receiver is registered only when its field is null, and the matching in-flight
        // state is reset then; onDestroy unregisters them and nulls the fields.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(FILE_DOWNLOADER_DOWNLOADED);
            filter.addAction(FILE_DOWNLOADER_DOWNLOADING);
            filter.addAction(FILE_DOWNLOADER_CANCELLED);
            filter.addAction(FILE_DOWNLOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_SAVED);
            filter.addAction(SAVER_CANCELLED);
            filter.addAction(SAVER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                saveFileName = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_LOADED);
            filter.addAction(LOADER_CANCELLED);
            filter.addAction(LOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadFileName = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On Android 13 and later the receivers are registered as not exported, so only broadcasts
        // from within the app reach them; older versions take no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, and clearing saveFileName keeps the final saveCache
        // below from being dropped as a repeat; its SAVED result is no longer heard.
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            saveFileName = "";
        }
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadFileName = "";
        }
        // Writes the map back to the last loaded file; if nothing was ever loaded, loadedFileName
        // is "" and no save starts. Example: after a LOAD_CACHE with no name, this saves to
        // DEFAULT_CACHE_FILENAME.
        saveCache(loadedFileName);
        if(cache != null) {
            cache.setListener(null);
        }
        // With cache null, the forwarding methods return defaults and download, saveCache,
        // loadCache and deleteCachedFile do nothing.
        cache = null;
    }

    /**
     * Dispatches start intents by action; an action matching none of the branches does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if ( action.equals(START) ) {
            // Nothing to do for this action.
        } else if ( action.equals(SAVE_CACHE) ) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to DEFAULT_CACHE_FILENAME, for saves and loads
            // alike.
            if(filename == null || filename.length() == 0) filename = DEFAULT_CACHE_FILENAME;
            saveCache(filename);
        } else if (action.equals(LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if(filename == null || filename.length() == 0) filename = DEFAULT_CACHE_FILENAME;
            loadCache(filename);
        } else if (action.equals(SET_ITEM)) {
            // Nothing to do for this action.
        } else if (action.equals(DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // Both flags default to false when the extras are missing; the boolean results of
            // download and deleteCachedFile are not reported back to the sender.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            download(uri, overwrite, autoPlay);
        } else if (action.equals(DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(uri);
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted until another
        // start intent arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * Turns FileDownloader results into item state and relayed broadcasts; results for uris the
     * current map does not contain, for example after a load replaced it, are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(FILE_DOWNLOADER_DOWNLOADING.equals(action)) {
                String uri  = intent.getStringExtra(EXTRA_FROM_URI);
                if(uri != null && uri.length() > 0 && cache.contains(uri)) {
                    String to = intent.getStringExtra(EXTRA_TO_PATH);
                    // Each progress broadcast sets DOWNLOADING again; the relay adds the target
                    // path.
                    cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);

                    // Pass this broadcast on to external receivers.
                    Intent bcIntent = new Intent();
                    bcIntent.setAction(AudioCacheService.DOWNLOADING);
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
                    bcIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
                    sendBroadcast(bcIntent);
                }
            }
            if(FILE_DOWNLOADER_DOWNLOADED.equals(action)) {
                String uri  = intent.getStringExtra(EXTRA_FROM_URI);
                if(uri != null && uri.length() > 0 && cache.contains(uri)) {
                    String to = intent.getStringExtra(EXTRA_TO_PATH);
                    // The item is flagged as downloaded and moved to DOWNLOADED, then the autoplay
                    // flag from the downloader is relayed so a client can start playback.
                    cache.setDownloaded(uri, true);
                    cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // Pass this broadcast on to external receivers.
                    Intent bcIntent = new Intent();
                    bcIntent.setAction(AudioCacheService.DOWNLOADED);
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
                    bcIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
                    bcIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay);
                    sendBroadcast(bcIntent);
                }
            } else if(FILE_DOWNLOADER_CANCELLED.equals(action)) {
                String uri  = intent.getStringExtra(EXTRA_FROM_URI);
                if(uri != null && uri.length() > 0 && cache.contains(uri)) {
                    // A cancelled download only changes the status; this service's CANCELLED
                    // action is reserved for loads and saves and is not sent here.
                    cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                }
            } else if(FILE_DOWNLOADER_ERROR.equals(action)) {
                String uri  = intent.getStringExtra(EXTRA_FROM_URI);
                if(uri != null && uri.length() > 0 && cache.contains(uri)) {
                    cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A non-empty message goes out in EXTRA_ERROR_MESSAGE, with the uri in
                    // EXTRA_FILE. Without one, a generic error with an empty EXTRA_FILE is sent.
                    if(errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(uri, errorMessage);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Acts on loader results only when they carry the name of the load in progress; results for
     * any other name are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( LOADER_LOADED.equals(action) ) {
                String filename     = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(loadFileName)) {
                    loadedFileName = filename;
                    // The loaded map replaces the current one outright; the previous map is no
                    // longer referenced by this service.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    if(filename.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                    // The listener is attached to the new map so its status changes reach the
                    // broadcast and the external listener as before.
                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChange(String uri, CacheItem.CacheStatus status) {
                            broadcastStatus(uri, status);
                            if(listener != null) listener.onStatusChange(uri, status);
                        }
                    });

                    // Pass this broadcast on to external receivers.
                    Intent i = new Intent();
                    i.setAction(AudioCacheService.LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);
                    // The in-flight name is cleared only here, so until the result arrives a
                    // LOAD_CACHE for the same name is dropped.
                    loading = false;
                    loadFileName = "";
                }
            } else if(LOADER_CANCELLED.equals(action)) {
                String filename     = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(loadFileName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadFileName = "";
                }
            } else if(LOADER_ERROR.equals(action)) {
                String filename     = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(loadFileName)) {
                    broadcastError();
                    loading = false;
                    loadFileName = "";
                }
            }
        }
    }

    /**
     * Acts on saver results only for the save in progress. After each outcome, saved, cancelled or
     * failed, a load parked in pendingLoadFileName is started, so a parked load begins only after
     * the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( SAVER_SAVED.equals(action) ) {
                String filename     = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(saveFileName)) {
                    // Pass this broadcast on to external receivers.
                    Intent i = new Intent();
                    i.setAction(AudioCacheService.SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);
                    saving = false;
                    saveFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // loadCache already clears the pending name when it starts; clearing it
                        // here also drops it when loadCache ignores the request, for example when
                        // that file is already loading.
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if(SAVER_CANCELLED.equals(action)) {
                String filename     = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(saveFileName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    saveFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if(SAVER_ERROR.equals(action)) {
                String filename     = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(saveFileName)) {
                    broadcastError();
                    saving = false;
                    saveFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }
}
