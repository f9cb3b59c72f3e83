/*
 * An IntentService that loads a playlist from a file, expands the current playlist with tracks
 * from resource string arrays, or saves it, handling one queued intent at a time on its worker
 * thread. The result of a load or expand is kept in a static field shared by the whole process,
 * and each outcome is announced by a broadcast carrying a filename, playlist id or status name.
 * Every status change is also written to private shared preferences, so other components can read
 * it through the static query methods without binding to the service. A cancel intent is handled
 * on the main thread in onStartCommand, where it flags the service and cancels any loader or
 * expander in progress.
 */
package com.tortalio.ofisialsongasiangames2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio348354_PlaylistManager extends IntentService {

	/**
	 * Process-wide current playlist, replaced by a successful load or expand and read by expand
	 * and save; it stays null until one of those succeeds or setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Set the current playlist to the specified playlist, bypassing the load
	 * and expand actions of {@link #onHandleIntent(Intent)} and their
	 * notifications.
	 * 
	 * @param playlist
	 *            the playlist to make current
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio348354_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * @return the current playlist previously loaded or expanded by
	 *         {@link #onHandleIntent(Intent)}; this value may also have been
	 *         set directly using {@link #setCurrentPlaylist(Playlist)}
	 */
	static Playlist getCurrentPlaylist() {
		return Audio348354_PlaylistManager.currentPlaylist;
	}

	/**
	 * The name passed to super names the worker thread that IntentService runs onHandleIntent on.
	 */
	public Audio348354_PlaylistManager() {
		super("Audio348354_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader field holds the loader doing the save, so it is left alone;
		// otherwise a pending or running load is told to cancel before the service goes away.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		// The service is no longer used and is being destroyed
		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued for onHandleIntent, so a cancel
	 * takes effect while an earlier intent is still being handled; the cancel intent is still
	 * passed to super, and onHandleIntent ignores it if it gets there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle playlist cancellation
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// cancelled is only ever set true here and stays true for the life of this
				// instance, so any later load or expand handled by it reports a cancellation.
				cancelled = true;
				if (loader != null) {
					loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the file is read so that isLoadingOrExpanding
				// reports true during the read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A value of zero or less disables the age check in loadPlaylist; without the
				// extra, the limit is one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename fails without creating a loader, and the error
				// broadcast omits the filename extra when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loadPlaylist returns, so a playlist that
					// finished loading despite a cancel is discarded instead of being made
					// current.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// There is only one current playlist
							Audio348354_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The local copy keeps the whole expand working from one playlist even if the
				// static field is replaced meanwhile.
				final Playlist currentPlaylist = Audio348354_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String currentPlaylistId = currentPlaylist.id;
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// True only when the flag extra is set and the filename is not empty; a null
					// filename passes this test and is then rejected by savePlaylist with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);

					// Load resource arrays into String arrays
					Resources resources = null;
					Playlist playlist = null;
					// A cancel that arrived before the expander exists ends the expand here,
					// reporting the current playlist's id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if ((resources = getResources()) == null) {
						playlist = null;
					} else {
						// Create the expander and populate its mappings
						expander = new Playlist.PlaylistExpander(currentPlaylist.id,
								currentPlaylist.name);
						if (expander == null) {
							playlist = null;
						} else {
							final String[] files = resources
									.getStringArray(filesId);
							final String[] titles = resources
									.getStringArray(titlesId);
							final String[] descriptions = resources
									.getStringArray(descriptionsId);
							final String[] trackTypes = resources
									.getStringArray(trackTypesId);
							// The expanded playlist takes its picture, author, comment and album
							// from the current playlist by reference.
							expander.picture = currentPlaylist.picture;
							expander.author = currentPlaylist.author;
							expander.comment = currentPlaylist.comment;
							expander.album = currentPlaylist.album;
							playlist = expander.addTracks(files, titles, descriptions,
									trackTypes).build();
						}
					}
					// Checked after build so that a cancel arriving during addTracks is reported
					// even if a playlist was produced; the id sent is that of the playlist before
					// expanding.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// This replaces the current playlist
								Audio348354_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								sendBroadcast(broadcastIntent);
							}
							// Saving moves the status through SAVING to SAVED or ERROR_SAVING, so
							// EXPANDED is overwritten and a second broadcast follows the expanded
							// one.
							if (saveAfterExpanding) {
								savePlaylist(playlist, saveFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing is current, savePlaylist gets null and reports ERROR_SAVING.
				final Playlist currentPlaylist = Audio348354_PlaylistManager.currentPlaylist;
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, saveFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// ignore
			}
		}
	}

	/**
	 * Returns the playlist only when the file opens and its timestamp is within maxAge; otherwise
	 * it returns null with STALE, NOT_FOUND or ERROR_LOADING as the status, except that a
	 * cancelled open leaves LOADING for the caller to turn into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Assigned to the field before open so that a cancel intent can reach this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Read before open so that time spent opening does not count toward the playlist's
				// age.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long playlistAge = now - loader.timestamp;
					// Example: with maxAge 86,400,000 and a timestamp 3,600,000 ms ago, the age is
					// 3,600,000 and the file loads; a timestamp in the future gives a negative age
					// and is treated as stale.
					if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
						playlist = loader.load(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				// This catch must stay ahead of the IOException one because FileNotFoundException
				// is its subclass; that order is what yields NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, which is why onDestroy skips cancelling it while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				// Do nothing
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					/*
					 * Broadcast saved notification
					 */
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field feeds this instance's broadcasts, and commit writes synchronously, so getStatus
	 * elsewhere in the app sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				TAG, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until a status has been stored; because contains is checked first, the
	 * default passed to getString is not used for the result.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(TAG,
				Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCE_KEY_STATUS)) {
			String name = preferences.getString(PREFERENCE_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status, so it reflects the last status written by any instance, even one
	 * that has since been destroyed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sends the status set just before the call, adding the filename and playlist id only when
	 * they are non-null; receivers tell failures apart by EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String currentPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (currentPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Intent actions
	 */
	private static final String ACTION_LOAD = "com.tortalio.ofisialsongasiangames2018.Audio348354.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.tortalio.ofisialsongasiangames2018.Audio348354.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.tortalio.ofisialsongasiangames2018.Audio348354.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.tortalio.ofisialsongasiangames2018.Audio348354.PlaylistManager.action.CANCEL";

	/**
	 * Intent extras
	 */
	private static final String EXTRA_FILENAME = "com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Broadcast actions
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.tortalio.ofisialsongasiangames2018.Audio348354.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.tortalio.ofisialsongasiangames2018.Audio348354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.tortalio.ofisialsongasiangames2018.Audio348354.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.tortalio.ofisialsongasiangames2018.Audio348354.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.tortalio.ofisialsongasiangames2018.Audio348354.PlaylistManager.broadcast.ERROR";

	/**
	 * Current status of this service
	 */
	private static final String PREFERENCE_KEY_STATUS = "STATUS";
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled = false;

	/**
	 * One day in milliseconds: the int product 86,400,000 fits in an int before it is widened to
	 * long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Name of the shared preferences holding the status
	 */
	private static final String TAG = "com.tortalio.ofisialsongasiangames2018.Audio348354.PlaylistManager";
}
