/*
 * Drives an audio playlist screen: it obtains a playlist, lists it in a RecyclerView, and controls
 * playback through a bound AudioService, while a bound AudioCacheService records downloaded copies
 * of tracks. onStart binds both services and registers four broadcast receivers, and onStop saves
 * state, unbinds the services and unregisters the receivers, so service and manager broadcasts
 * reach the screen only between those two calls. A fixed playlist is built in onCreate from
 * resource arrays. An expandable one travels through Audio182193_PlaylistManager, whose LOADED or
 * EXPANDED broadcasts hand back a list that syncWithServicePlaylist reconciles with the service's
 * copy. Shuffle and repeat modes live in shared preferences and are mirrored into both playlists.
 * Per-row context menus route to playback, downloads, a two-dialog track info flow, sharing, and
 * ringtone setting gated by the write-settings and storage permissions.
 */
package com.peldarex.laguanak;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for every music control button and the adapter's listener
 * for row clicks and row context menus, so all user actions on the list and the controls end up in
 * the handlers below.
 */
public class Audio182193 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
    // Parent activity checker
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Used for storing information about any currently displayed track info
    private View trackInfoView;
    /**
     * True while the filled track info dialog (id 2) should be shown. onPrepareDialog fills the
     * fields only while it is set, both dialog exits clear it, and it is saved and restored so the
     * dialog returns after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState captures it
     * only while the dialog shows, onPrepareDialog reapplies it through a posted scrollTo, and
     * showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read when that dialog is
     * prepared, parcelled across recreation so the fetch can restart, and cleared once the fetch
     * ends, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The five text fields shown by dialog 2. A null or empty value hides that field's heading,
     * line and text together in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Fetch currently running for the info dialog. Cancelling the progress dialog and onDestroy
     * both call cancel(true) on it and drop the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch produced null. isDifferentFromLastBad
     * compares against it, so the same stream is shown with empty metadata instead of being
     * queried again. It is volatile because the listener that writes it is a task callback, and it
     * is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retaining;

    // Used for storing information about expandable playlist
    private boolean playlistExpandable;

    // Main layout controls
    private ImageButton playButton, pauseButton;
    /**
     * Cached title view, found lazily by setTrackTitle. Nulling it (in onStop and playTrack) also
     * makes refreshPlayer rewrite the title from the service's now-playing text on its next run.
     */
    private TextView titleView;

    // Currently set track's title
    String statusText;

    // Source and image of the item whose info is shown
    String trackSource, trackImage;

    // Pending ringtone request and the index of the item it is for
    private int pendingRingtoneType = -1, pendingTrackIndex = -1;

    // Index of this activity in the activity list
    int activityIndex = -1;

    // Reused toast
    private Toast toast = null;

    private static boolean firstLaunch = true;

    // SharedPreferences keys
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * PLAYLIST_MODE_KEY stores the shuffle mode's enum name and REPEAT_MODE_KEY the repeat mode's.
     * Both go to the preferences file named com.peldarex.laguanak.AudioActivity rather than to
     * this activity's own preferences.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Stored in this activity's own preferences by saveListState, next to "playerState" and
     * "currentTrack". updateList reads it back to scroll to the same row.
     */
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Cache map file this screen uses. When the cache service connects, its loaded map is switched
     * to this name.
     */
    private static final String CACHE_FILENAME = "Audio182193_cache.dat";

    // Colors
    private int activeColor = 0xDFFFFFFF;
    /**
     * Both colors are replaced by applyColors in onCreate and again when the toolbar swatch is
     * ready. Active tint goes to the play controls and time texts, inactive tint to the shuffle
     * and repeat indicators when off.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Toolbar swatch remembered in onToolbarSwatchReady and painted as the background of the
     * music_controls layout.
     */
    private int musicControlsColor;

    // Enabled share and context menu features
    private boolean shareMenuEnabled = true,
            alarmEnabled = true, notificationEnabled = true, ringtoneEnabled = true,
            shareEnabled = true;

    // Player Preferences properties
    private PlayerType playerType = PlayerType.STREAM;

    // Current playlist
    private Playlist playlist;

    /**
     * Points at the cache service once it connects and is null after it disconnects. The same
     * reference is handed to the AudioService and to the list adapter, so the player and the rows
     * read download state from one place.
     */
    private CacheManager cacheManager;

    // Tells whether we should start the progress animation in onCreateOptionsMenu
    private boolean refreshing;

    // Tells whether there should be a menu item to refresh the playlist
    private boolean needRefresh;

    // Track list
    protected RecyclerView recyclerView;
    /**
     * Shared by saveListState and updateList to store and restore the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    // Our RefreshItem
    private MenuItem refreshItem;

    // Audio Service connection and binding
    private AudioService audioService;
    /**
     * Unwrapped from the cache service binder in cacheConnection, and used directly for downloads,
     * deletes, progress and status.
     */
    private AudioCacheService cacheService;
    /**
     * serviceBound is true between a player connection and its disconnect or onStop. bindPending
     * marks a bind request not yet connected, so onStart does not issue a second one. cacheBound
     * holds the result of bindService for the cache service.
     */
    private boolean serviceBound = false, bindPending = false, cacheBound = false;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null only while registered. onStop unregisters and nulls it, so
     * the null checks in onStart register each receiver once per start.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * CacheSyncTask in flight. startCacheSync starts a new one only when this is null or finished,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSync;

    // Set when the first track should be played once the playlist and the service are ready
    private boolean pendingPlay;

    // Audio Service connection
    private ServiceConnection playerConnection = new ServiceConnection() {
        // The binder is a ServiceBinder whose serviceReference yields the AudioService instance.
        // After unwrapping it, the cache manager, seek bar and list are brought in line with the
        // service's state.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // May still be null here if the cache service has not connected yet. In that case
            // cacheConnection sets it on the service later.
            audioService.cacheManager = cacheManager;
            // Refreshes the seek bar, times and buttons at once, before any state broadcast
            // arrives.
            refreshPlayer();

            // A service already paused on this list at bind time gets the same blinking current
            // time as a later Paused broadcast would give.
            if (isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists. If the service has none or an empty one, it receives
            // ours. If it holds the same playlist, ours is replaced by the service's object so
            // both share its current index and state. A different non-empty list in the service is
            // left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist aps = audioService.getPlaylist();
                    if (aps == null || aps.size() == 0) {
                        // The playlist in the service is null or empty, so just set it to our playlist
                        audioService.setPlaylist(playlist);
                        // Zero resume position and no resume on prepare make the handed-over list
                        // start its tracks from the beginning.
                        audioService.resumePosition = 0;
                        audioService.setResumeOnPrepare(false);
                    } else {
                        if (playlist.isSamePlaylist(aps)) {
                            // If the playlist in the service is the same one as our current one,
                            // then use that one rather than ours, and set our local playlist to it
                            playlist = aps;
                            audioService.resumePosition = 0;
                            audioService.setResumeOnPrepare(false);
                            // The adapter is pointed at the adopted object too, so rows reflect
                            // the service's current index and state.
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(aps);
                            }
                        }
                    }
                    // A deferred play request is honoured now that the service is bound, starting
                    // at row 0 and clearing the flag so it runs once.
                    if (pendingPlay) {
                        playTrack(0);
                        pendingPlay = false;
                    }
                }
            }

            // Indicators are read from preferences, so they show correctly even when neither
            // playlist existed.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference, and calls on it are
            // guarded elsewhere by null checks and isPlayingPlaylist.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect, cacheManager is shared with the player and the
     * adapter, the cache service is switched to CACHE_FILENAME, and a cache sync is started.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The player and the rows read the downloads through cacheManager
            cacheManager = cacheService;
            // Either connection may finish first, so each one passes cacheManager to whichever
            // consumer already exists.
            if (audioService != null) {
                audioService.cacheManager = cacheManager;
            }
            if (recyclerView.getAdapter() != null) {
                ((AudioListAdapter) recyclerView.getAdapter()).cacheManager = cacheManager;
            }

            // Switch the cache service to this activity's cache file
            if (CACHE_FILENAME.length() > 0) {
                // Three cases. If another map is loaded, CACHE_FILENAME is recorded as pending and
                // the loaded map is saved under its own name. If this screen's map is already
                // loaded, the pending name is cleared. If nothing is loaded, CACHE_FILENAME is
                // loaded directly.
                if (cacheService.loadedFileName != null && cacheService.loadedFileName.length() != 0) {
                    if (!CACHE_FILENAME.equals(cacheService.loadedFileName)) {
                        cacheService.pendingLoadFileName = CACHE_FILENAME;
                        cacheService.saveCache(cacheService.loadedFileName);
                    } else {
                        cacheService.pendingLoadFileName = "";
                    }
                } else {
                    cacheService.loadCache(CACHE_FILENAME);
                }
            }

            // startCacheSync also needs a playlist, so whichever of this call and updateList
            // happens last actually starts the sync.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheService itself is not cleared, so the null checks on it elsewhere still pass
            // after a disconnect.
            cacheBound = false;
            cacheManager = null;
        }
    };

    // Blinks the current time text
    private boolean blinkVisible = false;
    /**
     * Each run flips currentTimeView between visible and invisible and then inverts blinkVisible.
     * startBlinking schedules the runnable after the blinker's interval, and stopBlinking removes
     * it and forces the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
		public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created when the activity is constructed, so it posts to the main thread. Task callbacks use
     * it to run dialog and field updates there.
     */
    private final Handler handler = new Handler();

    // Display rotation at creation time
    private int lastRotation = -1;

    // Progress update stuff
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    /**
     * Runs about once a second while the service plays. It moves the seek bar and current time to
     * the service position, and reschedules itself through seekBar.postDelayed only while
     * isPlaying holds, so it stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none yet. The time text then shows
                    // 0:00, and the seek bar receives -1, which SeekBar clamps to its minimum.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));

                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    // Schedule the updater to be called again after 1 second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Reads the text representing this item
    private String describeItem(AudioItem item) {
        // Builds "title (album, artist, year)" with empty parts omitted. For example, title
        // "Song", album "A" and year "2001" with no artist give "Song (A, 2001)". A web link is
        // appended after a space. Without a title only the URI is used. The text is always wrapped
        // in the listening_to format, even when it is empty.
        String ret = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album, artist, year;

                album = item.album;
                artist = item.artist;
                year = item.year;

                boolean hasAlbum, hasArtist, hasYear;

                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;

                ret = trackTitle;
                // The parentheses appear only when at least one of album, artist or year has text,
                // so a bare title stays "Song" rather than "Song ()".
                if (hasAlbum || hasArtist || hasYear) {
                    ret = ret + " (";

                    if (hasAlbum) {
                        ret = ret + album;

                        if (hasArtist) {
                            ret = ret + ", " + artist;
                        }

                        if (hasYear) {
                            ret = ret + ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            ret = ret + artist;

                            if (hasYear) {
                                ret = ret + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                ret = ret + year;
                            }
                        }
                    }

                    ret = ret + ")";
                }

                // Append the link, if there is one
                if (item.hasWebLink()) {
                    if (ret.length() > 0) {
                        ret = ret + " ";
                    }
                    ret = ret + item.uri;
                }
            } else {
                // Look at the link string and see if there's anything there
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    ret = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, ret);
    }

    // Called when a track in the list is clicked
    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    // Called when we need to show a context menu for the item at pos.
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int pos) {
        // Each entry uses its group id to name the action and its item id to carry the row
        // position. onContextItemSelected decodes both. Entries are added only for a valid row
        // index.
        if (playlist != null) {
            if (playlist.isValidIndex(pos)) {
                AudioItem item = playlist.getItem(pos);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Pause, stop and reset act on the item the service plays from this list
                    boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(pos) && !audioService.isStopped();
                    // A current, unpaused item offers Pause (16). Any other item, including a
                    // paused current one, offers Play (14).
                    if (current && !audioService.isPaused()) {
                        menu.add(16, pos, 0, R.string.pause);
                    } else {
                        menu.add(14, pos, 0, R.string.play);
                    }
                    if (current) {
                        menu.add(17, pos, 0, R.string.stop);
                        menu.add(18, pos, 0, R.string.audio_context_menu_reset_progress);
                    }
                    // The download entries follow the item's cache state
                    if (item.isDownloadable()) {
                        // Download entries follow the cache state: cancel (13) while downloading,
                        // delete (19) once cached, otherwise download and play (11) plus download
                        // only (12). Without a bound cache service the last pair is offered.
                        if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                            menu.add(13, pos, 0, R.string.audio_context_menu_cancel_download);
                        } else if (cacheService != null && cacheService.isCached(item.uri)) {
                            menu.add(19, pos, 0, R.string.audio_context_menu_delete_download);
                        } else {
                            menu.add(11, pos, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, pos, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Track info (6) is offered only when the row has an item. A null item gets
                    // the generic header instead, and only the sound and share entries.
                    menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs both the feature flag and a telephony radio, matching
                // the refusal in setRingtone for devices without a phone.
                if (ringtoneEnabled && isPhone()) {
                    menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, pos, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Returns whether this is a detail activity
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Returns whether the parent activity exists and is reachable
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    // Returns whether the toolbar is enabled for the activity
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettings. The settings screen's result code is
        // not used. The permission is checked again instead, and if granted the stored request
        // continues into the storage permission step, otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneOrSound(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	public void onClick(View view) {
		// Dispatches the music control buttons. Play, pause and stop go to the service as start
		// intents. Previous and next go to the service only while it plays this playlist,
		// otherwise they just move the local current index.
		if (view != null) {
			int viewId = view.getId();

			// The service first receives this screen's playlist, so Play always starts our list at
			// its current index, or at 0 when there is no playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.peldarex.laguanak.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.peldarex.laguanak.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// While another list (or none) is loaded in the service, prev only moves the
				// highlighted row here. Playback is not started.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						// MANUAL marks a user-driven advance, as opposed to one at the end of a
						// track.
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE using the stored mode, and toasts the new
				// state.
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step toasting the
				// new mode.
				Playlist.RepeatMode repeatMode = currentRepeatMode();

				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

    // Process user selection
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Routes context menu choices by group id. Handled groups return true even when a guard
        // skips the action, so the menu counts as consumed. Unknown groups and an item id of -1 go
        // to the superclass.
        boolean ret = false;

        // The Id represents the position of the item that was long-clicked
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                // Groups 1, 2 and 3 pass their group id as the sound type. When system settings
                // cannot be written, the user is sent to grant that first and the choice is kept
                // pending.
                case 1: {
                    // Ringtone
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneOrSound(1, id);
                        } else {
                            requestWriteSettings(1, id);
                        }
                    }
                    ret = true;
                    break;
                }
                case 2: {
                    // Notification sound
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneOrSound(2, id);
                        } else {
                            requestWriteSettings(2, id);
                        }
                    }
                    ret = true;
                    break;
                }
                case 3: {
                    // Alarm sound
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneOrSound(3, id);
                        } else {
                            requestWriteSettings(3, id);
                        }
                    }
                    ret = true;
                    break;
                }
                case 4: {
                    // Share
                    if (this.shareEnabled) {
                        // The share body describes the chosen row. If that text is empty, it falls
                        // back to "listening to" plus the activity title looked up by
                        // activityIndex.
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String body = describeItem(audioItem);

                                if (body.length() == 0) {
                                    body = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, body);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    ret = true;
                    break;
                }
                case 6: {
                    // Requesting track info; the task is started in onPrepareDialog
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            // Dialog 3 is the progress dialog. Its onPrepareDialog reads
                            // pendingTrackItem and starts the matching fetch task.
                            showDialog(3);
                        }
                    }
                    ret = true;
                    break;
                }
                // Live streams are never downloaded. With the cache service bound, download is
                // called directly, and its last argument matches the AUTOPLAY extra used
                // otherwise. Without it, a DOWNLOAD intent starts the service. In both paths
                // AudioCacheServiceReceiver later plays the row when the finished broadcast
                // carries AUTOPLAY.
                case 11: {
                    // Downloading and playing after
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.peldarex.laguanak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.peldarex.laguanak.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.peldarex.laguanak.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    ret = true;
                    break;
                }
                case 12: {
                    // Downloading but not playing now
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.peldarex.laguanak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.peldarex.laguanak.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.peldarex.laguanak.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    ret = true;
                    break;
                }
                // A cancel is sent only while the cache map still reports DOWNLOADING for the URI.
                // The intent goes to FileDownloader through the cache service's context.
                case 13: {
                    // Canceling the download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheStatus status = cacheService.cache.getStatus(uri);
                                if (status == CacheItem.CacheStatus.DOWNLOADING) {
                                    Intent intent = new Intent("com.peldarex.laguanak.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.peldarex.laguanak.extra.FROM_URI", uri);
                                    cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    ret = true;
                    break;
                }
                // Groups 14 and 15 both play the chosen row through playTrack.
                case 14: {
                    // Playing the item
                    playTrack(id);
                    ret = true;
                    break;
                }
                case 15: {
                    // Playing the item
                    playTrack(id);
                    ret = true;
                    break;
                }
                // Pause and stop act only when the service holds this playlist and the row is its
                // current item. This stops a stale menu from pausing a different track.
                case 16: {
                    // Pausing the item
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeOnPrepare(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio182193.this, audioService.getClass());
                        startService(intent);
                    }
                    ret = true;
                    break;
                }
                case 17: {
                    // Stopping the item
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeOnPrepare(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio182193.this, audioService.getClass());
                        startService(intent);
                    }
                    ret = true;
                    break;
                }
                // For the current item of the service's list, playback seeks to 0 and the stored
                // progress is zeroed. For any other row only the stored progress in the cache
                // service is zeroed. Either way the rows are redrawn so progress indicators
                // update.
                case 18: {
                    // Resetting track progress
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean refresh = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.resumePosition = 0;
                                audioService.setResumeOnPrepare(false);
                                audioService.seekTo(0);

                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getLink(id), 0);
                                }
                                refresh = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getLink(id), 0);
                                    refresh = true;
                                }
                            }

                            if (refresh) {
                                // Update the UI to get the current track's progress showing properly
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    ret = true;
                    break;
                }
                // Deletes the cached file directly when bound, otherwise through a DELETE intent
                // to the cache service.
                case 19: {
                    // Deleting the cached item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.peldarex.laguanak.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.peldarex.laguanak.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    ret = true;
                    break;
                }
                default: {
                    ret = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            ret = super.onContextItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: controls and the RecyclerView must exist before the playlist is
        // built, because updateList installs the adapter and scrolls the list.
        super.onCreate(savedInstanceState);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio182193_activity_title);

        // Inflate the music controls
        ViewStub stub = findViewById(R.id.music_controls);
        // NO_ID keeps the id given in the music_controls layout on the inflated view, instead of
        // replacing it with the stub's id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up some controls for management by the play/pause buttons
        if (playButton == null) {
            // Play and pause are cached because updatePlayPauseButtons toggles their visibility.
            // The other buttons only need a listener.
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Set up rewind/fast-forward stuff on the main layout
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) { prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) { nextButton.setOnClickListener(this);
        }

        ImageButton stopButton = findViewById(R.id.stop);
        if (stopButton != null) { stopButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) { shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) { repeatButton.setOnClickListener(this);
        }

        // Set up the RecyclerView and its layout manager
        recyclerView = findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so adapter updates skip a full relayout
        // of the list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track info fetch was interrupted by recreation. It forces an immediate
        // playlist load instead of accepting a cached one.
        boolean trackInfoPending = false;

        // Find the index of this activity in the activity list
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                // Entries are class names relative to the package. For example, "Audio182193"
                // matches "com.peldarex.laguanak.Audio182193".
                if (name.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // Initialize the variables that record how the screen was created earlier
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match those written in onSaveInstanceState exactly, including
            // "LastBad7Html" and "GettingTrackInfo".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is pushed to the view right away, so it shows before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlay = false;

        // When the manager is not already working, an expandable playlist is loaded from its saved
        // file and a fixed one is built right here. When the manager is busy, its pending
        // broadcast will deliver the list instead.
        if (!Audio182193_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;
                // Start loading right away
                startPlaylistLoad(showingTrackInfo || trackInfoPending ? 0 : 86400000L);
            } else {
                // Build the playlist from the resource arrays
                Playlist.Expander expander = new Playlist.Expander(this);
                // Identifies this playlist. The same path is set in expandPlaylist so both builds
                // describe one playlist.
                expander.path = "Audio182193/playlist_656139_647262_182193";
                expander.state = Playlist.Expander.ExpanderState.FIXED;
                Resources resources = getResources();
                expander.setTracks(resources.getStringArray(R.array.Audio182193_track_files),
                        resources.getStringArray(R.array.Audio182193_track_titles),
                        resources.getStringArray(R.array.Audio182193_track_descriptions),
                        resources.getStringArray(R.array.Audio182193_track_types));
                expander.playlistType = Playlist.Type.AUTOMATIC;
                // Modes come from preferences, so a freshly built list starts with the last user
                // choice.
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                updateList();
            }
        } else {
            // After a configuration change the restored flags are kept. Otherwise they are
            // recomputed from Playlist.isExpandable.
            if (savedInstanceState == null) {
                // For everything but a configuration change, set the playlist expandable property
                playlistExpandable = Playlist.isExpandable(this);

                needRefresh = playlistExpandable;
            }

            // Expansion in progress shows the refresh spinner, or remembers to show it once the
            // menu exists.
            if (Audio182193_PlaylistManager.isExpanding(this)) {
                // The playlist is still loading, so just show the progress bar
                startRefreshAnimation();
            }
        }

        // Tell Android to route the hardware volume keys to stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display ad
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // Ad placement in the content ad layout is handled by AdManager.
        AdManager.showContentAd(this, adLayout);

        // Set last rotation to the current rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyColors to derive the active color from the toolbar theme.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and reused until removeDialog, while
        // onPrepareDialog runs on every showDialog. That is why fields are filled there. Id 2 is
        // the info dialog and id 3 the progress dialog.
        Dialog dialog = null;

        switch (id) {
            case 2: {
                // Create the track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill its views and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                // Make sure we set this variable to false so it doesn't keep
                                // resurrecting itself
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Make sure we set this variable to false so it doesn't keep
                                // resurrecting itself
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                // Track info progress dialog
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the track info task and set pendingTrackItem to null
                        if (trackInfoTask != null) {
                            // Cancelling the task and dropping pendingTrackItem keeps a late
                            // result from opening the info dialog. removeDialog makes the next
                            // showDialog(3) build a fresh dialog.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    // Create the menu options for this activity
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the action bar or removed, based on shareMenuEnabled. Refresh exists
        // only for expandable playlists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Make the share icon show up all the time
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // Starts a spinner that was requested before the menu existed, for example by onCreate
            // during a running expansion.
            if (refreshing) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Call through
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Clean up
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        // audioService is dropped. The binding itself was already released in onStop.
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
            // Text comes from the service's now-playing text and item link when the service has a
            // track, otherwise from the local current row. The activity title is the final
            // fallback.
            case R.id.share: {
                String body = "";

                // Take the text from the service if it has a track, otherwise from the playlist
                if (audioService != null && audioService.hasTrack()) {
                    String playingTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a song title.
                    if (playingTitle != null && playingTitle.length() > 0 && !playingTitle.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, playingTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebLink()) {
                        if (body.length() > 0) {
                            body = body + " ";
                        }
                        body = body + currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        body = describeItem(playlist.getCurrentItem());
                    }
                }

                if (body.length() == 0) {
                    body = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(intent);
                ret = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                ret = true;
                break;
            }

            // Saves the scroll position first, so the rebuilt list can return to the same row.
            case R.id.refresh: {
                saveListState();

                expandPlaylist();
                ret = true;
                break;
            }

            // The shuffle entries leave ret false, so the return statement also passes the item to
            // the superclass.
            case R.id.shuffle_mode_on: {
    			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
    			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
        			setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
        			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
        			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;
            }

            // Only a toast is shown for this entry.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;
            }
        }

        return ret || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Scroll row, player state and current index are written on every pause, so a later
        // updateList can restore them.
        super.onPause();
        saveListState();

        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Display the track info dialog
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // Set all the track info fields
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    // Each of artist, album, year, trackInfoShoutcast and description follows one
                    // pattern: with text, heading, line and text are shown and the text is set;
                    // otherwise all three are hidden.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView scText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.VISIBLE);
                        }
                        if (scLine != null) {
                            scLine.setVisibility(View.VISIBLE);
                        }
                        if (scText != null) {
                            scText.setText(trackInfoShoutcast);
                            scText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.GONE);
                        }
                        if (scLine != null) {
                            scLine.setVisibility(View.GONE);
                        }
                        if (scText != null) {
                            scText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Posting defers the scroll until after the dialog lays out, so the
                            // saved offset applies to the final content height.
                            final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams get metadata through ShoutcastMetadataTask, unless the same URI
                // already yielded nothing last time, in which case empty metadata is shown at
                // once.
                if (item.streamType.isLive()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingTrackItem = item;

                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(ShoutcastMetadata metadata) {
                                // Remember streams without metadata so they are not queried again
                                if (metadata == null) {
                                    // Remembering the URI here makes the next info request for the
                                    // same stream skip the query.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }
                        });
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        // showTrackInfo recognises the empty() instance by identity and shows only
                        // title and description for it.
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(ShoutcastMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };

                    // Asset items are opened from the APK as a file descriptor, and the task reads
                    // the info from that descriptor.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String uriString = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // For example, folder "a" and URI "b.mp3" give "a/b.mp3"; a null or
                            // empty folder, as while a recreated screen still loads its playlist,
                            // uses the URI as is. openFd throws IOException when the asset is
                            // missing or stored compressed.
                            String assetName = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + uriString : uriString;
                            task.execute(getAssets().openFd(assetName));
                        } catch (IOException e) {
                            // Assets didn't work out, so clean up
                            e.printStackTrace();
                            // The failed fetch is cleared right away. showTrackInfo is posted, so
                            // it runs after this prepare call returns and the info dialog shows
                            // without metadata.
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch (for example a dialog restored after its item was lost),
                // the progress dialog is removed on the next main thread turn, not during its own
                // preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Marks the radio items in the shuffle and repeat submenus from the stored modes, so the menu
     * matches the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle radio button from the current mode
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                MenuItem shuffleItem = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItem = sm.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleItem = sm.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Set repeat radio button from the current mode
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                // Any repeat mode not listed falls back to marking Off.
                int id = -1;

                // Set selection based on repeatMode
                Playlist.RepeatMode repeatMode = currentRepeatMode();

                switch (repeatMode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem repeatItem = sm.findItem(id);
				if (repeatItem != null) {
                    repeatItem.setChecked(true);
				}
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Permission granted so set the ringtone as requested
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // When coming back to an expandable playlist, the ad is refreshed and the list reloaded
        // according to the manager's last status: EXPANDED re-expands, SAVED loads the saved file
        // if it is at most 24 hours old.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            LoadStatus status = Audio182193_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the instance is being retained across a configuration change. onPause resets
        // it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // This is where to update the variables used in onCreate
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys here mirror those read in onCreate. The info dialog's scroll position is read only
        // while it shows and its view exists, otherwise the key is missing and onCreate defaults
        // it to 0.
        super.onSaveInstanceState(savedInstanceState);

        // Save the pending track item so it's not lost in the progress dialog
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    // Binds the Audio Service and registers the broadcast receivers
    @Override
    protected void onStart() {
        // Binds both services and registers the receivers on each start. refreshPlayer runs last
        // so the controls reflect a service bound from an earlier start.
        super.onStart();

        // The preferred player type is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending blocks a second bind while the first has not connected yet. onStop clears
        // it.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // Bind the player
            Intent intent = new Intent("com.peldarex.laguanak.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.peldarex.laguanak.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Bind the cache service
        if (!cacheBound) {
            Intent intent = new Intent("com.peldarex.laguanak.AudioCache.action.START", null, this, AudioCacheService.class);
            // Started as well, so a download still running when this screen stops ends in DOWNLOADED
            startService(intent);
            // cacheBound is true as soon as the bind request succeeds, before cacheConnection
            // runs.
            cacheBound = bindService(intent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Register the receiver
        if (audioServiceReceiver == null) {
            // Registers for service state, now-playing text, position, track change and error
            // broadcasts.
            IntentFilter mIntentFilter = new IntentFilter("com.peldarex.laguanak.broadcast.STATE_CHANGED");
            mIntentFilter.addAction("com.peldarex.laguanak.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mIntentFilter.addAction("com.peldarex.laguanak.broadcast.POSITION_CHANGED");
            mIntentFilter.addAction("com.peldarex.laguanak.broadcast.TRACK_CHANGED");
            mIntentFilter.addAction("com.peldarex.laguanak.broadcast.ERROR");
            mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, mIntentFilter);
            }
        }

        // Register the cache service receiver
        if (cacheReceiver == null) {
            // Registers for cache status changes, finished downloads, items already in the cache,
            // and a loaded cache map.
            IntentFilter mIntentFilter = new IntentFilter("com.peldarex.laguanak.AudioCache.broadcast.STATUS_CHANGE");
            mIntentFilter.addAction("com.peldarex.laguanak.AudioCache.broadcast.DOWNLOADED");
            mIntentFilter.addAction("com.peldarex.laguanak.AudioCache.broadcast.ALREADY_IN_CACHE");
            mIntentFilter.addAction("com.peldarex.laguanak.AudioCache.broadcast.LOADED");
            mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, mIntentFilter);
        }

        // Register the set ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter mIntentFilter = new IntentFilter("com.peldarex.laguanak.SetRingtoneService.RINGTONE_SET");
            mIntentFilter.addAction("com.peldarex.laguanak.SetRingtoneService.ERROR");
            mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, mIntentFilter);
            }
        }

        // Register the playlist manager receiver
        if (playlistReceiver == null) {
            // Registers for the manager's loaded, not loaded, saved, expanded and error results
            // for this playlist.
            IntentFilter mIntentFilter = new IntentFilter("com.peldarex.laguanak.Audio182193.PlaylistManager.broadcast.PLAYLIST_LOADED");
            mIntentFilter.addAction("com.peldarex.laguanak.Audio182193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            mIntentFilter.addAction("com.peldarex.laguanak.Audio182193.PlaylistManager.broadcast.PLAYLIST_SAVED");
            mIntentFilter.addAction("com.peldarex.laguanak.Audio182193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            mIntentFilter.addAction("com.peldarex.laguanak.Audio182193.PlaylistManager.broadcast.ERROR");
            mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, mIntentFilter);
            }
        }

        refreshPlayer();
    }

    // Saves the playlist, unbinds the audio service and unregisters the receivers
    @Override
    protected void onStop() {
        // Saves the expandable playlist unless the manager is already saving or expanding it, then
        // stops the sync and releases bindings and receivers.
        super.onStop();

        if (playlistExpandable && !Audio182193_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling stops the sync loop between rows, and onPostExecute then skips the list
        // update.
        if (cacheSync != null) {
            cacheSync.cancel(true);
            cacheSync = null;
        }

        if (serviceBound || bindPending) {
            // Unbinding does not stop a service that startService has started, so playback can
            // outlive the activity. A bind not yet connected, or since disconnected, is released too.
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound) {
            // The started cache service outlives this screen, so the map it has loaded is saved now
            if (cacheService != null) {
                cacheService.saveCache(cacheService.loadedFileName);
            }
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are looked up again on the next start, after any re-layout.
        titleView = null;
        seekBar = null;

        // Clears the spinner and the deferred flag, since the manager's result broadcast can no
        // longer be received after the receivers were unregistered.
        stopRefreshAnimation();
    }

    // Apply toolbar colors
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // -1 means no swatch was found. In that case the controls keep their background and only
        // the text color is applied.
        if (swatch != -1) {
            musicControlsColor = swatch;
    
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(musicControlsColor);
            }
        }

        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that the superclass inflates, so the music_controls stub and the
        // recycler exist when onCreate looks them up.
        setContentView(R.layout.audio_main);
    }

    // Sets the item at idx as ringtone, notification or alarm sound, asking for the storage
    // permission first if needed. The type is also used as the permission request code.
    private void setRingtoneOrSound(int type, int idx) {
        pendingRingtoneType = type;
        pendingTrackIndex = idx;

        // Needs the external storage write permission. If missing, a rationale dialog may come
        // first, and the permission request uses the sound type as its request code so
        // onRequestPermissionsResult can map the answer back.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Reads the pending type at click time, which is the value stored
                                // when this method began.
                                ActivityCompat.requestPermissions(Audio182193.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            }

                            // The negative button also reports here, since showConfirmDialog
                            // routes it to this listener, so declining clears the pending request.
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            // Maps 1, 2 and 3 to ringtone, notification and alarm. With the permission already
            // held, the pending request is done and cleared at once.
            switch (type) {
                case 1: {
                    setRingtone(idx, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setRingtone(idx, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setRingtone(idx, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    // Asks the user to allow modifying system settings
    private void requestWriteSettings(int type, int idx) {
        // Stores the request and asks for approval first. On OK the system write-settings screen
        // for this package opens with request code 50, and onActivityResult resumes from there.
        pendingRingtoneType = type;
        pendingTrackIndex = idx;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.peldarex.laguanak"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Starts the SetRingtoneService for the item at index
    private void setRingtone(int index, int type) {
        // Requires mounted external storage, a valid row and a non-live item. A ringtone
        // additionally needs a telephony radio. If all hold, SetRingtoneService receives the item,
        // the playlist folder and the RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.streamType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.peldarex.laguanak.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.peldarex.laguanak.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.peldarex.laguanak.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install, so no runtime check
        // is needed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void startPlaylistLoad(long maxAge) {
        // Asks the manager to load the saved playlist file if it is no older than maxAge. The
        // receiver adopts the list on PLAYLIST_LOADED and expands the playlist on
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.peldarex.laguanak.Audio182193.PlaylistManager.action.LOAD", null, this, Audio182193_PlaylistManager.class);
        intent.putExtra("com.peldarex.laguanak.PlaylistManager.extra.FILENAME", "Audio182193_playlist.json");
        intent.putExtra("com.peldarex.laguanak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
        // Fetch state is cleared immediately. The dialog work is posted, so it runs on the main
        // thread even when a task callback calls this.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Example: item title "Radio" with stream title "Song" gives "Radio", two line
                    // breaks, then "Song". An empty stream title leaves just "Radio".
                    String lineSep = System.getProperty("line.separator");

                    // The Metadata and Shoutcast fields are in the same view,
                    // so compose it here
                    if (info != null && info != ShoutcastMetadata.empty()) {
                        String metadata = info.getStreamTitle();
                        if (metadata.length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Online status is chosen by a non-zero streamStatus. Then follow current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = (info.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // These fields are always cleared here, so only title, the trackInfoShoutcast
                    // block and the item description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // This is the flag that lets onPrepareDialog know
                    // we have to add things to the layout before showing it
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any unlisted mode get the shuffle icon with the inactive tint. SHUFFLE keeps
     * the current drawable and applies the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton radioShuffle = findViewById(R.id.indicator_shuffle);
        if (radioShuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                default: {
                    radioShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    radioShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    radioShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

	// Shuffle stuff
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		// Set the shuffle mode in the current playlist
		if (playlist != null) {
			// A new random order is drawn only when switching to SHUFFLE. SEQUENTIAL keeps the old
			// order but no longer uses it.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

        Playlist aps = null;

		if (audioService != null) {
            aps = audioService.getPlaylist();
		}

        // The service's list gets the same mode. When shuffling, it reuses our order if the item
        // counts match or it has no items, otherwise it draws its own. For example, an order of 12
        // entries is copied to a 12-item list, but a 10-item list reshuffles.
        if (aps != null) {
			aps.shuffleMode = shuffleMode;

			// When shuffling, copy the shuffle order from the current playlist if it
			// fits, or generate a new one if it doesn't
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean copied = false;

				if (playlist != null) {
					if (playlist.shuffleOrder != null) {
						if (aps.items == null || aps.items.size() == 0 ||
                            playlist.shuffleOrder.size() == aps.items.size()) {
							// A new list is used, so later reshuffles of one playlist leave the
							// other's order alone.
							aps.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
							copied = true;
						}
					}
				}

				if (!copied) {
					aps.shuffle();
				}
			}
		}

		// Update the indicator
		updateShuffleIndicator(shuffleMode);

		// Store it in SharedPreferences
		SharedPreferences settings = getSharedPreferences("com.peldarex.laguanak.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				// commit writes synchronously, so currentShuffleMode reads the new value right
				// after.
				ed.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

    /**
     * OFF and any unlisted mode show the plain repeat icon in the inactive tint. ONE_TRACK shows
     * the repeat-one icon and ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView radioRepeat = findViewById(R.id.indicator_repeat);
        if (radioRepeat != null) {
            switch (repeatMode) {
                default:
                case OFF: {
                    radioRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    radioRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    radioRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    radioRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    radioRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    radioRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    radioRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    // Repeat stuff
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Applied to the service, the local playlist and the indicator, then stored in
        // preferences.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Store it in SharedPreferences
        SharedPreferences settings = getSharedPreferences("com.peldarex.laguanak.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE_KEY, repeatMode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // Shows a message with a confirm and a cancel button; both buttons report to onPositive
    private void showConfirmDialog(String text, DialogInterface.OnClickListener onPositive,
        DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, onPositive);
        // Both buttons call the same listener, so callers must check for BUTTON_POSITIVE and treat
        // every other button as a decline.
        builder.setNegativeButton(android.R.string.cancel, onPositive);

        builder.setOnCancelListener(onCancel).create().show();
    }

    /**
     * Supplies the label for the "unable to set" toasts. Types other than the three
     * RingtoneManager constants throw IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String ret = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                ret = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                ret = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                ret = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return ret;
    }

    /**
     * Pause shows only while the service is playing this screen's playlist. In every other case
     * Play shows instead.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingPlaylist = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Asks the playlist manager to expand the playlist from the resource arrays
    private void expandPlaylist() {
        // Builds a playlist description without tracks, publishes it through the manager's static
        // setCurrentPlaylist, and passes the resource ids of the four track arrays in the intent.
        // SAVE_AFTER_EXPANDING asks for the result to be saved to the same file. PLAYLIST_EXPANDED
        // later delivers the list.
        Intent intent = new Intent("com.peldarex.laguanak.Audio182193.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio182193_PlaylistManager.class);
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.path = "Audio182193/playlist_656139_647262_182193";
        expander.playlistType = Playlist.Type.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.className = getClass().getName();

        Audio182193_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.peldarex.laguanak.PlaylistManager.extra.FILES_RES_ID", R.array.Audio182193_track_files);
		intent.putExtra("com.peldarex.laguanak.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio182193_track_titles);
		intent.putExtra("com.peldarex.laguanak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio182193_track_descriptions);
		intent.putExtra("com.peldarex.laguanak.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio182193_track_types);

        intent.putExtra("com.peldarex.laguanak.PlaylistManager.extra.FILENAME", "Audio182193_playlist.json");
        intent.putExtra("com.peldarex.laguanak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    // Returns whether the URL differs from the last one for which no track info was available
    private boolean isDifferentFromLastBad(String urlString) {
        // A null URL counts as not different, so it never starts a metadata query.
        return urlString != null && !urlString.equals(lastBadHtml);
    }

    // Returns whether the service is playing our playlist
    private boolean isPlayingPlaylist() {
        // Compares through isSamePlaylist, not object identity, so a rebuilt copy of the same
        // playlist still counts.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Returns the current repeat mode
    private Playlist.RepeatMode currentRepeatMode() {
        // Preferences come first and default to OFF. Playlist.RepeatMode.valueOf throws if the
        // stored name is not a constant. The playlist and service values are consulted only when
        // no preferences object is returned.
        Playlist.RepeatMode ret = null;

        // Check to see if we have the repeat mode in SharedPreferences
        SharedPreferences settings = getSharedPreferences("com.peldarex.laguanak.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String modeString = settings.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            ret = Playlist.RepeatMode.valueOf(modeString);
        }

        if (ret == null) {
            // Read from current playlist if it exists
            if (playlist != null) {
                ret = playlist.repeatMode;
            } else if (audioService != null) {
                // Read from service if not
                ret = audioService.getRepeatMode();
            } else {
                ret = Playlist.RepeatMode.OFF;
            }
        }

        return ret;
    }

    // Returns the current shuffle mode
    private Playlist.ShuffleMode currentShuffleMode() {
        // Same precedence as currentRepeatMode, with SEQUENTIAL as the default.
        Playlist.ShuffleMode ret = null;

        // Check to see if we have the shuffle mode in SharedPreferences
        SharedPreferences settings = getSharedPreferences("com.peldarex.laguanak.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String modeString = settings.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            ret = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (ret == null) {
            // Read from current playlist if it exists
            if (playlist != null) {
                ret = playlist.shuffleMode;
            } else if (audioService != null) {
                // Read from service if not
                ret = audioService.getShuffleMode();
            } else {
                ret = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return ret;
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Save the index in a persistent place (can't use a Bundle here)
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);

                    if (playlist != null) {
                        // Player state and current index go with the scroll position, under
                        // "playerState" and "currentTrack".
                        editor.putString("playerState", playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        // The playlist is handed over through the manager's static setCurrentPlaylist, not in the
        // intent. The intent carries only the target file name.
        Intent intent = new Intent("com.peldarex.laguanak.Audio182193.PlaylistManager.action.SAVE", null, this,
            Audio182193_PlaylistManager.class);
        intent.putExtra("com.peldarex.laguanak.PlaylistManager.extra.FILENAME", "Audio182193_playlist.json");
        Audio182193_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void applyColors(int color) {
        // -1 means the color is taken from the toolbar theme's icon color. A themeId of 0 leaves
        // the previous active color.
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            activeColor = color;
        }

        // Inactive starts equal to active and is replaced by the theme's inactive icon color
        // derived from it when the theme exists.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveIconColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView trackTime = findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(activeColor);
        }

        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start in the inactive tint. updateShuffleIndicator and updateRepeatIndicator
        // retint them once the modes are known.
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTotalTime = findViewById(R.id.time_total);
        if (trackTotalTime != null) {
            trackTotalTime.setTextColor(activeColor);
        }
    }

    private void showToast(String toastText) {
        // One Toast is reused, so quick mode changes replace its text instead of queueing several
        // toasts.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio182193.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so it can be saved and restored with
        // the instance state.
        statusText = title;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // Called when the playlist is initially loaded, etc.
    private void updateList() {
        // Creates the adapter with this activity as context, click listener and context menu
        // listener, or swaps the playlist in an existing one. Then it restores the saved row,
        // honours a pending play, and starts a cache sync.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist);
                adapter.cacheManager = cacheManager;
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the remembered position
            int position = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                position = prefs.getInt(LIST_INDEX_KEY, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            // If there's a pending play request, play it
            if (pendingPlay && playlist != null && audioService != null) {
                boolean currentListEqualsServiceList = playlist.isSamePlaylist(audioService.getPlaylist());
                // The deferred play starts row 0 only when the service is stopped, or paused on a
                // different playlist, so an active session on this list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !currentListEqualsServiceList)) {
                    playTrack(0);
                }
                pendingPlay = false;
            }

            startCacheSync();
        }
    }

    // Starts the cache sync once the cache service is connected and a playlist exists
    private void startCacheSync() {
        if (cacheService != null && playlist != null
                && (cacheSync == null || cacheSync.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSync = new CacheSyncTask();
            // The activity is set before execute, because doInBackground reads its playlist and
            // services.
            cacheSync.activity = this;
            cacheSync.execute();
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            // Removing the action view restores the refresh icon.
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshing = false;
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, refreshing records the request so onCreateOptionsMenu can start
        // the spinner later.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE marks a device without a telephony radio. A missing TelephonyManager is
        // treated as a phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void refreshPlayer() {
        // Looked up again on each call, since onStop nulls it. The bar is disabled unless the
        // service plays this playlist.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                // If the service has a track, get the track name, max progress and
                // current position. Otherwise leave them blank or zero.
                if (audioService.hasTrack()) {
                    // The bar's maximum equals the track duration, in the same unit as the
                    // positions passed to TimeFormatter.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when titleView was reset, so a
                    // newer title set by a broadcast is not overwritten.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Set the total time according to the value in the audio service
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Restarts the one-second progress loop whenever the player is refreshed
                    // during playback.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh. Only user drags seek, and only while
                // this playlist is playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // Move the player to the new position
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // Set the buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Views are found lazily and cached, so a missing view makes the call do nothing.
     */
    private void setCurrentTime(String currentTimeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }

    private void setTotalTime(String totalTimeString) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeString);
        }
    }

    // Stops the blinking of the current time and leaves it visible
    private void stopBlinking() {
        // Removes any pending toggle and forces the time visible, so it cannot be left hidden. It
        // does nothing until the time view has been found.
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Starts blinking the current time, unless it already blinks
    private void startBlinking() {
        if (blinker != null) {
            // The running flag prevents a second posted runnable, so repeated Paused broadcasts do
            // not speed up the blinking.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Zeroes the seek bar and shows 0:00 after a stop.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateModeIndicators() {
        // Indicators are drawn from the stored modes, not from either playlist.
        updateShuffleIndicator(currentShuffleMode());
        updateRepeatIndicator(currentRepeatMode());
    }

    private boolean isCachedFileAvailable(String uri) {
        // True only when the cache service is bound and a file exists at its path for this URI.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    // Hands a newly loaded playlist to the service, keeping the position of the
    // track the service is currently playing
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // If the service has a playlist, the local list is first compared with it field by field.
        // When they differ and the service's list is not the same playlist as the new one, the
        // method returns without handing anything over. Otherwise the service's current item is
        // located in the new list, the player state is copied, and the new list becomes the
        // service's playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                boolean equal;
                // Identity short-cuts the field comparison. A null local playlist counts as not
                // equal.
                if (playlist == servicePlaylist) {
                    equal = true;
                } else if (playlist != null) {
                    // Compares ten fields one by one. A null local playlist counts as not equal.
                    equal = ObjectUtils.equal(servicePlaylist.id, playlist.id) && ObjectUtils.equal(servicePlaylist.title, playlist.title)
                            && ObjectUtils.equal(servicePlaylist.className, playlist.className) && ObjectUtils.equal(servicePlaylist.folder, playlist.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode) && ObjectUtils.equal(servicePlaylist.type, playlist.type)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode) && ObjectUtils.equal(servicePlaylist.source, playlist.source)
                            && ObjectUtils.equal(servicePlaylist.items, playlist.items) && ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder);
                } else {
                    equal = false;
                }

                if (!equal) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's current index is trusted only if it still points at the
                    // item actually playing. Otherwise the item is searched in the new list, first
                    // with equals, then by case-insensitive URI.
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Look the service's current item up in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null && newPlaylist.items != null) {
                            int size = newPlaylist.items.size();
                            for (int n = 0; n < size; n++) {
                                if (currentItem.equals(newPlaylist.items.get(n))) {
                                    index = n;
                                    break;
                                }
                            }

                            if (index == -1 && currentItem.uri != null) {
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // -1 or an out-of-range index leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the state lets rows of the new list show the playing or paused status
                // right away.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    // Sets the playlist's "pos" index to be the current one and tells the Audio
    // Service to play it
    private void playTrack(final int pos) {
        // The item is read through the adapter's playlist, so a row with no item starts nothing
        // even though the local current index has already moved.
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(pos) : null) : null;
        if (item != null) {
            if (audioService != null) {
                // Tell the service to start
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setResumeOnPrepare(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.peldarex.laguanak.extra.TRACK_INDEX", pos);
                startService(intent);

                // Dropping the cached title view makes refreshPlayer reload the title from the
                // service.
                titleView = null;

                // Not yet bound means the start intent also binds the service, and
                // onServiceConnected then refreshes the player.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayer();
                }
            }
        }
    }

    // Shows the info of a track that a resolver has resolved
    static void showResolvedTrackInfo(Audio182193 audio, AudioItem item, ResolvedTrack track) {
        // Passes null metadata, so only the item's title and description appear in the dialog.
        audio.showTrackInfo(item, null);
    }

    // Clears the info fields that a track info listener does not set
    static void clearUnsetTrackInfo(Audio182193 audio) {
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoScrollY = 0;
    }

    // Ends the running track info fetch
    static void endTrackInfoFetch(Audio182193 audio) {
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
    }

    // Drops the old info dialog, so the next showDialog(2) builds it anew
    static void removeTrackInfoDialog(Audio182193 audio) {
        audio.removeDialog(2);
    }

    // Action handler classes
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service plays this playlist. State changes update the
         * title, buttons, blinking and progress, then redraw the rows.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If we're not currently playing a playlist item, just return
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.peldarex.laguanak.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.peldarex.laguanak.extra.STATE");

                switch (AudioService.State.valueOf(state)) {
                    // A track being prepared resets progress to 0:00, stops blinking and already
                    // shows Pause.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // Stop resets progress, shows Play and clears the title, unless the title is
                    // empty or the no_track placeholder.
                    case Stopped: {
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // Clear the title unless it shows the default message
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            // Leave it what it was
                        } else {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Playing refreshes the seek bar, which also restarts the one-second updater.
                    case Playing: {
                        refreshPlayer();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    }

                    // Pause shows Play and makes the current time blink.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.peldarex.laguanak.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and time directly, between the updater's ticks.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.peldarex.laguanak.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);

                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.peldarex.laguanak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. While stopped, any other text
                // clears the title, unless the title was empty or already the placeholder.
                String status = intent.getStringExtra("com.peldarex.laguanak.extra.NOW_PLAYING_TEXT");
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.State.Stopped) {
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                                // Leave it what it was
                            } else {
                                status = "";
                            }
                        }
                    }
                }
                setTrackTitle(status);
            } else if ("com.peldarex.laguanak.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text.
                String error = intent.getStringExtra("com.peldarex.laguanak.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Plays an autoplay download once any non-status cache broadcast names its URI, then redraws
     * the rows so their cache badges update.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A download asked for with autoplay plays its item once the file is in
            if (!"com.peldarex.laguanak.AudioCache.broadcast.STATUS_CHANGE".equals(action)
                    && intent.getBooleanExtra("com.peldarex.laguanak.extra.AUTOPLAY", false) && playlist != null) {
                String uri = intent.getStringExtra("com.peldarex.laguanak.extra.FROM_URI");
                // Plays the first row whose link matches. A null URI matches no row.
                for (int i = 0; i < playlist.size(); i++) {
                    if (uri != null && uri.equals(playlist.getLink(i))) {
                        playTrack(i);
                        break;
                    }
                }
            }

            // Rows show the cache state of their item, also once a saved map is loaded
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.peldarex.laguanak.Audio182193.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares the service with
                // the old list. A service without a list also counts as equal.
                boolean currentListEqualsServiceList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();

                Playlist p = Audio182193_PlaylistManager.currentPlaylist();
                if (p != null) {
                    // The loaded list takes the modes from preferences, overriding whatever was
                    // saved with it.
                    playlist = p;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncWithServicePlaylist(playlist);
                    updateList();
                    updateModeIndicators();

                    // Saves the adopted list right away.
                    savePlaylist();

                    // Set up the Audio Service to play the loaded playlist
                    if (currentListEqualsServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlayer();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.peldarex.laguanak.Audio182193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found nothing usable falls back to expansion from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.peldarex.laguanak.Audio182193.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentListEqualsServiceList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();

                Playlist p = Audio182193_PlaylistManager.currentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncWithServicePlaylist(playlist);
                    updateList();
                    updateModeIndicators();

                    // Set up the Audio Service to play the expanded playlist
                    if (currentListEqualsServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Stop the progress animation
                stopRefreshAnimation();
            } else if ("com.peldarex.laguanak.Audio182193.PlaylistManager.broadcast.ERROR".equals(action)) {
                // FAILURE
                String statusString = intent.getStringExtra("com.peldarex.laguanak.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING has visible handling, and it stops the spinner. Other
                    // statuses are ignored. LoadStatus.valueOf throws on a name that is not a
                    // constant.
                    LoadStatus status = LoadStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            // Stop the progress animation
                            stopRefreshAnimation();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts. The body takes no
     * action on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache entries of the playlist items in line with the files on
    // storage and the state of the Audio Service
    final class CacheSyncTask extends AsyncTask {
		Audio182193 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateUI = false;

            if (activity.playlist != null && activity.cacheService != null) {
                String state = Environment.getExternalStorageState();
                // A read-only mount still counts, since only the existence of files is checked.
                boolean storageMounted = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean hasConnectivity = NetworkUtil.isConnected();

                if (activity.audioService != null) {
                    boolean currentListEqualsServiceList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another list, a placeholder from AudioItem.empty()
                    // stands in for the now-playing item.
                    AudioItem nowPlayingItem = currentListEqualsServiceList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String link = item.uri;
                            // True when this row's URI, normalized and compared ignoring case,
                            // equals the now-playing item's.
                            boolean thisListEqualsCurrentList = false;

                            if (nowPlayingItem != null) {
                                if (item.uri != null) {
                                    if (nowPlayingItem.uri != null) {
                                        thisListEqualsCurrentList = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(nowPlayingItem.uri));
                                    }
                                }
                            }

                            if (activity.cacheService.contains(link)) {
                                CacheItem cacheItem = activity.cacheService.getItem(link);

                                // If this item is downloaded, but the file no longer exists,
                                // then set it as not downloaded now
                                if (cacheItem.downloaded) {
                                    boolean fileExists = storageMounted && activity.isCachedFileAvailable(link);
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(link, false);
                                        updateUI = true;
                                    }
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;

                                // Queued items start downloading only when connected, and never
                                // for live streams.
                                if (hasConnectivity && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.streamType.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    // A row still marked playing or streaming that is no longer
                                    // the service's current item is set to STOPPED.
                                    if (cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                        cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                        if (!currentListEqualsServiceList || !thisListEqualsCurrentList) {
                                            activity.cacheService.setStatus(link, CacheItem.CacheStatus.STOPPED);
                                            updateUI = true;
                                        }
                                    }
                                }
                            }

                            // Now check to see if it's the now-playing item and check the Audio Service to see what its actual status is
                            if (currentListEqualsServiceList) {
                                // The now-playing row gets STREAMING or PLAYING from the service
                                // while it plays, or PAUSED while paused.
                                if (thisListEqualsCurrentList) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(link, CacheItem.CacheStatus.STREAMING);
                                            updateUI = true;
                                        } else {
                                            activity.cacheService.setStatus(link, CacheItem.CacheStatus.PLAYING);
                                            updateUI = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(link, CacheItem.CacheStatus.PAUSED);
                                        updateUI = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Audio Service is not set, so just check the cached items
                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String link = item.uri;

                            if (activity.cacheService.contains(link)) {
                                CacheItem cacheItem = activity.cacheService.getItem(link);

                                // If the cached item thinks it is downloaded, but the file does not exist, then set it to NOT downloaded
                                if (cacheItem.downloaded) {
                                    boolean fileExists = storageMounted && activity.isCachedFileAvailable(link);
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(link, false);
                                        updateUI = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Return whether the UI needs to be refreshed
            return Boolean.valueOf(updateUI);
        }

        @Override
		protected final void onPostExecute(Object result) {
            // Runs on the main thread. A cancelled sync or one with no changes leaves the list as
            // is.
            Boolean updateUI = (Boolean)result;
            if (!isCancelled()) {
                // Update the UI if needed
                if (updateUI && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
