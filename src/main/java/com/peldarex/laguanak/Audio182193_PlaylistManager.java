/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and reports each
 * outcome as a broadcast. onHandleIntent dispatches on the intent action: LOAD reads an
 * association file through Playlist.Loader and checks its age, EXPAND builds a new playlist from
 * four string-array resources through Playlist.Expander, and SAVE writes the current playlist back
 * through a Loader. Results live in the static currentPlaylist, which outlives each service
 * instance. Each status change also goes to SharedPreferences, so the static helpers can read it
 * without a service instance. CANCEL is handled on the main thread in onStartCommand, which sets
 * flags that the worker checks after each step.
 */
package com.peldarex.laguanak;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.peldarex.laguanak.Playlist.Expander;
import com.peldarex.laguanak.Playlist.Loader;
import com.peldarex.laguanak.Playlist.Loader.LoaderState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio182193_PlaylistManager extends IntentService {
	public Audio182193_PlaylistManager() {
	    //Call the superclass constructor and give a unique name for the service, Used for debugging the service
	    super("Audio182193_PlaylistManager");
	  }

		/**
		 * Written only by setStatus on the worker thread and read by onDestroy on the main thread,
		 * hence volatile; broadcastError reports its current value.
		 */
		private volatile LoadStatus status = LoadStatus.UNKNOWN;
		/**
		 * Replaced by each load or save and read from the main thread by onStartCommand and
		 * onDestroy to flag cancellation.
		 */
		private volatile Playlist.Loader loader;
		private volatile Playlist.Expander expander;
		/**
		 * Set only by a CANCEL intent and never cleared, so later LOAD and EXPAND intents handled
		 * by this instance also report cancellation.
		 */
		private volatile boolean cancelled;
		/**
		 * Static, so a playlist from a successful LOAD or EXPAND stays available to later intents
		 * and to callers of currentPlaylist() after this instance is destroyed.
		 */
		private static Playlist currentPlaylist;

		/**
		 * Name of the private preferences file whose "STATUS" key mirrors the status field.
		 */
		private static final String PREFS_NAME = "com.peldarex.laguanak.Audio182193.PlaylistManager";
		private static final String ACTION_LOAD = "com.peldarex.laguanak.Audio182193.PlaylistManager.action.LOAD";
		private static final String ACTION_EXPAND = "com.peldarex.laguanak.Audio182193.PlaylistManager.action.EXPAND";
		private static final String ACTION_SAVE = "com.peldarex.laguanak.Audio182193.PlaylistManager.action.SAVE";
		private static final String ACTION_CANCEL = "com.peldarex.laguanak.Audio182193.PlaylistManager.action.CANCEL";
		/**
		 * Every broadcast below is sent with CATEGORY_DEFAULT; ERROR carries EXTRA_STATUS and,
		 * when known, the file name or playlist id.
		 */
		public static final String BROADCAST_PLAYLIST_LOADED = "com.peldarex.laguanak.Audio182193.PlaylistManager.broadcast.PLAYLIST_LOADED";
		public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.peldarex.laguanak.Audio182193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		public static final String BROADCAST_PLAYLIST_EXPANDED = "com.peldarex.laguanak.Audio182193.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		public static final String BROADCAST_PLAYLIST_SAVED = "com.peldarex.laguanak.Audio182193.PlaylistManager.broadcast.PLAYLIST_SAVED";
		public static final String BROADCAST_PLAYLIST_ERROR = "com.peldarex.laguanak.Audio182193.PlaylistManager.broadcast.ERROR";
		public static final String EXTRA_FILENAME =
				"com.peldarex.laguanak.PlaylistManager.extra.FILENAME";
		public static final String EXTRA_FILES_RES_ID =
				"com.peldarex.laguanak.PlaylistManager.extra.FILES_RES_ID";
		public static final String EXTRA_TITLES_RES_ID =
				"com.peldarex.laguanak.PlaylistManager.extra.TITLES_RES_ID";
		public static final String EXTRA_DESCRIPTIONS_RES_ID =
				"com.peldarex.laguanak.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String EXTRA_TRACK_TYPES_RES_ID =
				"com.peldarex.laguanak.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		/**
		 * A long value; LOAD uses one day when it is absent, and zero or a negative value turns
		 * the age check off.
		 */
		public static final String EXTRA_MAX_AGE_MILLISECS =
				"com.peldarex.laguanak.PlaylistManager.extra.MAX_AGE_MILLISECS";
		public static final String EXTRA_STATUS =
				"com.peldarex.laguanak.PlaylistManager.extra.STATUS";
		public static final String EXTRA_SAVE_AFTER_EXPANDING =
				"com.peldarex.laguanak.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		public static final String EXTRA_PLAYLIST_ID =
				"com.peldarex.laguanak.PlaylistManager.extra.PLAYLIST_ID";

		static Playlist currentPlaylist() { return currentPlaylist; }

		/*
		 * loadPlaylist(String) : Loads the playlist data from the association file
		 */
		private Playlist loadPlaylist(String assocFileName, long maxAgeMilliSecs) {
			// Returns null unless the loader succeeds and its timestamp is fresh. When the loader
			// reports an error or FAILED state, status is left as the caller set it, usually
			// LOADING.
			loader = new Playlist.Loader();
			Playlist playlist = null;
			if (loader != null) {
				try {
					long timeStamp = System.currentTimeMillis();
					loader.load(this, assocFileName);
					if (loader.hasError() || loader.state == Playlist.Loader.LoaderState.FAILED)
						playlist = null;
					else {
						// The time is taken before load(), so a slow read does not count against
						// the file. With maxAge 86400000 and a file written 90000000 ms earlier,
						// staleness exceeds the limit and the result is STALE. A negative value,
						// meaning a timestamp in the future, is also treated as stale.
						long staleness = timeStamp - loader.timestamp;
						if (maxAgeMilliSecs > 0L && (staleness < 0L || staleness > maxAgeMilliSecs)) {
							playlist = null;
							setStatus(LoadStatus.STALE);
						}
						else {
							playlist = new Playlist(loader, this);
							setStatus(LoadStatus.FRESH);
						}
					}
				}
				catch (FileNotFoundException ex) {
					// FileNotFoundException is a subclass of IOException, so this handler has to
					// stay first for NOT_FOUND to be reported instead of ERROR_LOADING.
					playlist = null;
					setStatus(LoadStatus.NOT_FOUND);
				}
				catch (IOException ex) {
					playlist = null;
					ex.printStackTrace();
					setStatus(LoadStatus.ERROR_LOADING);
				}
			}
			else
				playlist = null;

			return playlist;
		}

		static LoadStatus readStatus(ContextWrapper context) {
			// Returns UNKNOWN when no status was ever stored; a stored string that is not an enum
			// name makes valueOf throw IllegalArgumentException.
			LoadStatus result = LoadStatus.UNKNOWN;
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs != null && prefs.contains("STATUS")) 
				result = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
			return result;
		}

		static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }

		/*
		 * savePlaylist(String) : Saves the playlist according to association file
		 */
		private void savePlaylist(Playlist playlist, String assocFileName) {
			// A null playlist or a null or empty file name skips writing and reports ERROR_SAVING.
			// openFileOutput with MODE_PRIVATE replaces any existing file of that name.
			if (playlist != null && assocFileName != null && !"".equals(assocFileName)) {
				setStatus(LoadStatus.SAVING);
				
				try {
					loader = new Playlist.Loader(playlist);

					if (loader != null) {
						loader.state = LoaderState.SAVING;

						DataOutputStream dos = null;
						try {
							dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(assocFileName, Context.MODE_PRIVATE)));
							loader.write(dos);
							loader.state = LoaderState.SAVED;
						}
						catch (IOException ex) {
							loader.state = LoaderState.FAILED;
							// Rethrowing skips the SAVED status and broadcast below and lets the
							// outer handler report ERROR_SAVING.
							throw ex;
						}
						finally {
							if (dos != null) {
								try {
									// Flushing inside try with close in finally closes the stream
									// even if flush throws; either exception also reaches the
									// outer handler.
									dos.flush();
								}
								finally {
									dos.close();
								}
							}
						}

						setStatus(LoadStatus.SAVED);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILENAME, assocFileName);
						sendBroadcast(broadcastIntent);
					}
				}
				catch (IOException ex) {
					ex.printStackTrace();
					setStatus(LoadStatus.ERROR_SAVING);
					broadcastError(assocFileName, null);
				}
			}
			else {
				setStatus(LoadStatus.ERROR_SAVING);
				broadcastError(assocFileName, null);
			}
		}

		private void setStatus(LoadStatus newStatus) {
			status = newStatus;
			SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putString("STATUS", newStatus.name());
					// commit() writes synchronously, so readStatus elsewhere sees the new value
					// before any broadcast that follows.
					editor.commit();
				}
			}
		}

		private void broadcastError(String assocFileName, String playlistId) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Sends whatever status was set last, so callers set the error status before calling
			// this.
			intent.putExtra(EXTRA_STATUS, status.name());
			if (assocFileName != null) 
				intent.putExtra(EXTRA_FILENAME, assocFileName);
			if (playlistId != null) {
				intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			sendBroadcast(intent);
		}

		static boolean isExpanding(ContextWrapper context) {
			// Reads the persisted status, not the instance field, so callers need only a context.
			return readStatus(context) == LoadStatus.EXPANDING;
		}

		static boolean isLoadingOrExpanding(ContextWrapper context) {
			LoadStatus status = readStatus(context);
			return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
		}

		static boolean isSavingOrExpanding(ContextWrapper context) {
			LoadStatus status = readStatus(context);
			return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
		}

		@Override
		public void onCreate() {
			super.onCreate();
		}


		/* (non-Javadoc)
		 * @see android.app.Service#onDestroy()
		 */
		@Override
		public void onDestroy() {
			// A loader mid-load or mid-save is flagged CANCELLED, except while the service status
			// is SAVING. A pending or running expander is cancelled outright.
			if (status != LoadStatus.SAVING && loader != null 
					&& (loader.state == Loader.LoaderState.LOADING || loader.state == Loader.LoaderState.SAVING)) {
				loader.state = Loader.LoaderState.CANCELLED;
			}

			if (expander != null 
					&& (expander.state == Expander.ExpanderState.RUNNING || expander.state == Expander.ExpanderState.PENDING)) {
				expander.cancel();
			}

			super.onDestroy();
		}

		@Override
		public int onStartCommand(Intent baseIntent, int flags, int startId) {
			if (baseIntent != null) {
				String action = baseIntent.getAction();
				// This runs on the main thread before the intent is queued, so a cancel acts at
				// once instead of waiting behind queued work. stopSelf then leads to onDestroy,
				// which repeats the cancellation checks.
				if (ACTION_CANCEL.equals(action)) {
					cancelled = true;
					if (loader != null) {
						loader.state = LoaderState.CANCELLED;
					}
					if (expander != null) {
						expander.cancel();
					}
					this.stopSelf();
				}
			}
			
			// Every intent, CANCEL included, is still queued for onHandleIntent.
			return super.onStartCommand(baseIntent, flags, startId);
		}

		@Override
		protected void onHandleIntent(Intent baseIntent) {
			if (baseIntent != null) {
				final String action = baseIntent.getAction();
				if (ACTION_LOAD.equals(action)) {
					// LOADING is stored before any checks, so isLoadingOrExpanding is true while
					// the file is read.
					setStatus(LoadStatus.LOADING);

					final String assocFileName = baseIntent.getStringExtra(EXTRA_FILENAME);
					
					// Defaults to one day
					final long maxAgeMillisecs = baseIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

					// Load the playlist. 
					if (assocFileName != null && ! "".equals(assocFileName)) {
						Playlist pl = loadPlaylist(assocFileName, maxAgeMillisecs);
						
						// A loader error is reported here as CANCELLED_LOADING, even when nothing
						// was cancelled.
						if (cancelled || (loader != null && loader.hasError()) || (expander != null && expander.isCancelled())) {
							setStatus(LoadStatus.CANCELLED_LOADING);
							broadcastError(assocFileName, null);
						}
						// Broadcast message
						else if (pl != null) {
							Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							intent.putExtra(EXTRA_FILENAME, assocFileName);
							sendBroadcast(intent);
						}
						else {
							// EXTRA_STATUS tells receivers why nothing loaded, for example STALE
							// or NOT_FOUND from loadPlaylist.
							Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra(EXTRA_STATUS, status.name());
							intent.putExtra(EXTRA_FILENAME, assocFileName);
							sendBroadcast(intent);
						}
					}
					else {
						// A missing or empty file name is reported as ERROR_LOADING without
						// touching the loader.
						setStatus(LoadStatus.ERROR_LOADING);
						broadcastError(assocFileName, null);
					}
				}
				else if (ACTION_EXPAND.equals(action)) {
					setStatus(LoadStatus.EXPANDING);
					// Expansion starts from the playlist left by an earlier LOAD, EXPAND or
					// setCurrentPlaylist; without one, ERROR_EXPANDING is broadcast with no file
					// name or id.
					final Playlist thisPlaylist = currentPlaylist;
					if (thisPlaylist != null) {
						String plId = thisPlaylist.id;
						// A missing extra leaves 0, which getStringArray rejects with
						// Resources.NotFoundException.
						final int filesResId = baseIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId = baseIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResId = baseIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = baseIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						final String outputFileName = baseIntent.getStringExtra(EXTRA_FILENAME);
						// A null file name passes this test, but savePlaylist then reports
						// ERROR_SAVING.
						final boolean saveAfterExpanding = 
								baseIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
								&& ! "".equals(outputFileName);
						
						Playlist newPlaylist = null;
						if (cancelled) {
							newPlaylist = null;
							setStatus(LoadStatus.CANCELLED_EXPANDING);
							broadcastError(null, thisPlaylist.id);
						}
						else {
							if (thisPlaylist != null) {
								Resources res = getResources();
								if (res != null) {
									// The expander takes its id, folder, track limit, repeat,
									// shuffle and sort order from the current playlist, so the
									// expanded playlist keeps those settings.
									expander = new Expander(thisPlaylist.id, thisPlaylist.folder);
									if (expander != null) {
										String[] files = res.getStringArray(filesResId);
										String[] titles = res.getStringArray(titlesResId);
										String[] descriptions = res.getStringArray(descriptionsResId);
										String[] trackTypes = res.getStringArray(trackTypesResId);
										expander.maxTracks = thisPlaylist.maxTracks;
										expander.repeat = thisPlaylist.repeat;
										expander.shuffle = thisPlaylist.shuffle;
										expander.sortOrder = thisPlaylist.sortOrder;
										// The four arrays are passed in the same order as their
										// resource ids.
										newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
									}
								}
							}
						}

						// An expander cancellation wins even when build() returned a playlist, so
						// currentPlaylist is kept unchanged. A cancel seen above is reported once.
						if (!cancelled && expander != null && expander.isCancelled()) {
							newPlaylist = null;
							setStatus(LoadStatus.CANCELLED_EXPANDING);
							broadcastError(null, plId);
						}
						else if (newPlaylist != null) {
							// The EXPANDED broadcast goes out before any save, so receivers see it
							// before the SAVED or error broadcast.
							setStatus(LoadStatus.EXPANDED);
							if (newPlaylist != null) {
								Intent intent = new Intent();
								intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								sendBroadcast(intent);
							}
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, outputFileName);
							}
						}
						else if (!cancelled) {
							// A null result without any cancellation means expansion itself
							// failed.
							setStatus(LoadStatus.ERROR_EXPANDING);
							broadcastError(null, plId);
						}
					}
					else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				}
				else if (ACTION_SAVE.equals(action)) {
					// savePlaylist sets SAVING again; with no current playlist, it reports
					// ERROR_SAVING.
					setStatus(LoadStatus.SAVING);
					final String assocFileName = baseIntent.getStringExtra(EXTRA_FILENAME);
					savePlaylist(currentPlaylist, assocFileName);
				}
				else if (ACTION_CANCEL.equals(action)) {
					// Cancellation is handled in onStartCommand
				}
			}
		}
	}
