/*
 * Keeps one MediaPlayer and drives it two ways: actions sent by startService and handled in
 * onStartCommand, and direct calls through the binder for the playlist, cache, seek and repeat
 * settings. play(index) builds a fresh player, picks an asset, downloaded file or network source,
 * and prepares it asynchronously. onPrepared then starts playback, onCompletion asks the playlist
 * for the next index, and onError or any load failure ends in stop(). A playlist must be set
 * before PREVIOUS, NEXT or a completed track arrives, because those paths dereference it.
 */
package com.peldarex.laguanak;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist it is given with one MediaPlayer. Clients bind to reach its state and send
 * the actions from get*Action() by startService. Every change of state, track, text or position is
 * broadcast inside the app.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State { Preparing, Stopped, Playing, Paused }

    private static final String PLAY      = "com.peldarex.laguanak.audio.action.PLAY";
    private static final String PAUSE     = "com.peldarex.laguanak.audio.action.PAUSE";
    private static final String STOP      = "com.peldarex.laguanak.audio.action.STOP";
    private static final String PREVIOUS  = "com.peldarex.laguanak.audio.action.PREVIOUS";
    private static final String NEXT      = "com.peldarex.laguanak.audio.action.NEXT";

    private static final String STATE_CHANGED            = "com.peldarex.laguanak.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = "com.peldarex.laguanak.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED         = "com.peldarex.laguanak.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED            = "com.peldarex.laguanak.broadcast.TRACK_CHANGED";
    private static final String ERROR                    = "com.peldarex.laguanak.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX      = "com.peldarex.laguanak.extra.TRACK_INDEX";
    private static final String EXTRA_STATE            = "com.peldarex.laguanak.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.peldarex.laguanak.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION    = "com.peldarex.laguanak.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE    = "com.peldarex.laguanak.extra.ERROR_MESSAGE";

    // Position the next prepared track seeks to when resumeOnPrepare is set
    public int resumePosition;
    /**
     * One-shot: onPrepared clears it after seeking, so only the first prepare after
     * setResumeOnPrepare(true) resumes.
     */
    private boolean resumeOnPrepare;
    // Downloads whose files are played instead of their uri; the list screen hands it on
    public CacheManager cacheManager;

    /**
     * Starts as Stopped and changes only through setState, so listeners hear every change.
     */
    private State state = State.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; position, duration and seek are refused
     * until then, since a preparing player cannot report them.
     */
    private boolean prepared;
    // Item loaded into the player and its index in the playlist
    private AudioItem currentItem;
    /**
     * Is -1 until the first play, so the first track always broadcasts TRACK_CHANGED; stop() does
     * not reset it.
     */
    private int trackIndex = -1;
    // Whether the player reads the current item from the network
    private boolean streaming;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;

        if (PLAY.equals(action)) {
            // -1 (no current track) starts from the first one
            int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, 0), 0);
            // The paused player resumes in place only when the same index still holds the same uri
            // as the loaded item; otherwise, for example after the playlist changed, the track is
            // loaded again from the start.
            if (state == State.Paused && playlist != null && index == trackIndex
                    && AudioItem.same(playlist.getItem(index), currentItem)) {
                player.start();
                setState(State.Playing);
            } else {
                // A track picked to play starts a new play through of the list
                if (playlist != null && playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
                play(index);
            }
        } else if (PAUSE.equals(action)) {
            // Pause is ignored in every other state, Preparing included.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (STOP.equals(action)) {
            stop();
        } else if (PREVIOUS.equals(action)) {
            int index = playlist.previous();
            // -1 from the playlist means there is no track to move to, and the current track is
            // left as it is.
            if (index != -1) {
                play(index);
            }
        } else if (NEXT.equals(action)) {
            // Passes MANUAL where onCompletion passes AUTOMATIC, so the playlist can answer the
            // two cases differently.
            int index = playlist.next(Playlist.AdvanceMode.MANUAL);
            if (index != -1) {
                play(index);
            }
        }
        // START (sent with the bind) needs nothing

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player so it does not outlive the service; a last Stopped broadcast still
        // goes out.
        stop();
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (resumeOnPrepare) {
            // The seek comes before start, so playback begins at resumePosition rather than at 0.
            mp.seekTo(resumePosition);
            resumeOnPrepare = false;
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist's repeat and shuffle modes pick the next track; -1 means the end
        int index = playlist.next(Playlist.AdvanceMode.AUTOMATIC);
        if (index != -1) {
            play(index);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        broadcastError(getString(R.string.error_playing_track));
        // Handled, so no completion follows
        return true;
    }

    // Loads the track at index and starts preparing it; playback begins in onPrepared
    private void play(int index) {
        // The playlist is null until setPlaylist is called; then no track can load and playback
        // stops.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }

        // The old player is released before currentItem changes, so at most one player exists.
        releasePlayer();
        currentItem = item;

        // Listeners are set before prepareAsync so none of its callbacks is missed
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "songs" and uri "a.mp3" open the asset songs/a.mp3, and an
                // empty folder opens a.mp3 at the asset root.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (cacheManager != null && cacheManager.isCached(item.uri)
                    && new File(cacheManager.getFilePath(item.uri)).exists()) {
                // A downloaded item plays from its file, with no network
                player.setDataSource(cacheManager.getFilePath(item.uri));
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
        } catch (IOException e) {
            // Stopped first, so the error text is what the listeners are left showing
            stop();
            broadcastError(getString(R.string.error_playing_track));
            return;
        }

        // Preparing is broadcast before TRACK_CHANGED and the now-playing text, so listeners see
        // the new state first.
        setState(State.Preparing);
        // Playing the same index again, as when one track repeats, sends no TRACK_CHANGED.
        if (index != trackIndex) {
            trackIndex = index;
            broadcast(new Intent(TRACK_CHANGED));
        }
        Intent intent = new Intent(NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);

        // play() returns in the Preparing state, and onPrepared or onError arrives later through
        // the listeners set above.
        player.prepareAsync();
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there is no player, so position queries answer -1 after any release.
        prepared = false;
    }

    private void setState(State state) {
        this.state = state;
        // The playlist copy is updated before the broadcast, so a receiver that redraws the list
        // reads the new state.
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent(STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    // Broadcasts stay inside this app
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Leaves the current track alone and only brings the new playlist's playerState in line
        // with the service.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public void setResumeOnPrepare(boolean resumeOnPrepare) {
        this.resumeOnPrepare = resumeOnPrepare;
    }

    public String getPlayAction() {
        return PLAY;
    }

    public String getPauseAction() {
        return PAUSE;
    }

    public String getStopAction() {
        return STOP;
    }

    public String getPreviousAction() {
        return PREVIOUS;
    }

    public String getNextAction() {
        return NEXT;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    // Position and duration in ms, -1 while no track is prepared
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        // False after stop because currentItem is cleared, even though streaming keeps its last
        // value.
        return currentItem != null && streaming;
    }

    public void seekTo(int position) {
        // Ignored while preparing or stopped; only a seek that happens is broadcast, with the
        // target position in ms.
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the setting is dropped, and getRepeatMode reports OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
