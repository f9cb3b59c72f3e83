/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast. onHandleIntent sends each action to
 * loadPlaylist, to an expansion built with Playlist.PlaylistExpander from four string-array
 * resources, or to savePlaylist. The playlist last loaded or expanded sits in a static field, so
 * expand and save work on whatever an earlier load, expand or setCurrentPlaylist left there. Every
 * step goes through setStatus, which also writes the status name to private SharedPreferences so
 * that getStatus and the is* helpers can read progress from any ContextWrapper. Cancel requests
 * are caught in onStartCommand on the main thread, so they reach the loader or expander while the
 * worker is still busy with an earlier intent.
 */
package com.tortalio.ofisialsongasiangames2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio348368_PlaylistManager extends IntentService {

    /*****************************************************************************************
     *** Intent actions
     *****************************************************************************************/

    /**
     * Load the playlist with the file name and
     * if necessary, the maximum age (parameters)
     */
    private static final String ACTION_LOAD =
             "com.tortalio.ofisialsongasiangames2018.Audio348368.PlaylistManager.action.LOAD";

    /**
     * Expand the loaded playlist with the tracks from the given resource arrays.
     * If necessary, save.
     */
    private static final String ACTION_EXPAND =
             "com.tortalio.ofisialsongasiangames2018.Audio348368.PlaylistManager.action.EXPAND";

    /**
     * Save a playlist
     */
    private static final String ACTION_SAVE =
             "com.tortalio.ofisialsongasiangames2018.Audio348368.PlaylistManager.action.SAVE";

    /**
     * Cancel loading/saving/expanding
     */
    private static final String ACTION_CANCEL =
             "com.tortalio.ofisialsongasiangames2018.Audio348368.PlaylistManager.action.CANCEL";

    /*****************************************************************************************
     *** Intent actions
     *****************************************************************************************/

    /*****************************************************************************************
     *** Intent parameters keys
     *****************************************************************************************/

    /**
     * Parameter value:
     * long maxAge
     * Initial: DateUtils.DAY_IN_MILLIS
     * 0 or less: It will not verify age.
     */
    private static final String PARAM_MAX_AGE_MILLISECS =
            "com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Parameter value:
     * String playlistFileName
     */
    private static final String PARAM_FILENAME =
            "com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.FILENAME";

    /**
     * Parameter value:
     * boolean saveAfterExpanding
     */
    private static final String PARAM_SAVE_AFTER_EXPANDING =
            "com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Parameter value:
     * String playlistId
     */
    private static final String PARAM_PLAYLIST_ID =
            "com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.PLAYLIST_ID";

     /**
     * Parameter value:
     * int filesResourceId
     */
    private static final String PARAM_FILES_RES_ID =
            "com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.FILES_RES_ID";

     /**
     * Parameter value:
     * int descriptionsResourceId
     */
    private static final String PARAM_DESCRIPTIONS_RES_ID =
            "com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

     /**
     * Parameter value:
     * int trackTypesResourceId
     */
    private static final String PARAM_TRACK_TYPES_RES_ID =
            "com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";

     /**
     * Parameter value:
     * int titlesResourceId
     */
    private static final String PARAM_TITLES_RES_ID =
            "com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.TITLES_RES_ID";

     /**
     * Parameter value:
     * PlaylistStatus status
     */
    private static final String PARAM_STATUS =
            "com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.STATUS";

    /*****************************************************************************************
     *** Intent parameters keys
     *****************************************************************************************/

    private static final String INTERNAL_PARAM_STATUS = "STATUS";

    /*****************************************************************************************
     *** Intent broadcasts
     *****************************************************************************************/

    /**
     * The playlist could not be loaded automatically
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.tortalio.ofisialsongasiangames2018.Audio348368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The playlist was loaded
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.tortalio.ofisialsongasiangames2018.Audio348368.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * The playlist was expanded
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.tortalio.ofisialsongasiangames2018.Audio348368.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * The playlist was saved
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.tortalio.ofisialsongasiangames2018.Audio348368.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Error executing a certain action
     */
    private static final String BROADCAST_ERROR =
            "com.tortalio.ofisialsongasiangames2018.Audio348368.PlaylistManager.broadcast.ERROR";

    /*****************************************************************************************
     *** Intent broadcasts
     *****************************************************************************************/

    private static Playlist currentPlaylist;

    /**
     * Holds the last value passed to setStatus. It is volatile because onDestroy and
     * onStartCommand read it on the main thread while onHandleIntent writes it on the worker
     * thread; broadcastError and the not-loaded broadcast copy its name.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced by a new loader on each load and each save, so a cancel or onDestroy always reaches
     * the most recent one.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set by each expand and left in place afterwards, so the cancellation check after a later
     * load also looks at the expander of an earlier expand in this instance.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, by a cancel intent. It stays true for the rest of this instance's
     * life, so every later load or expand handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Installs the playlist that later expand and save requests will use. The field is static, so
     * it is shared by every instance of the service and outlives a stopped service within the same
     * process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The system builds the service through this no-argument constructor, and the name passed to
     * super names the worker thread. UNKNOWN is set only in memory; the stored preference changes
     * only when setStatus is first called.
     */
    public Audio348368_PlaylistManager() {
        super("Audio348368_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A loader is signalled only while status is not SAVING, so a pending or running load gets its
     * action set to CANCEL but a save is left to finish. A pending or running expander is
     * cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
        }

        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the intent the worker is running. The cancel intent is still
     * passed to super, which queues it for onHandleIntent, where it does nothing.
     */
    @Override

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf without a start id stops the service even when other intents are still
                // queued, which leads to onDestroy and its own cancellation of the loader and
                // expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Intents are handled one at a time, in the order they arrived, so an expand sent after a load
     * sees the playlist that load stored in currentPlaylist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(PARAM_FILENAME);
                // With no extra the limit is one day, so a file saved 25 hours ago ends as STALE.
                // Passing 0 or less accepts a file of any age.
                final long maxAge =
                        intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing or empty name skips loading and ends as ERROR_LOADING. A null name is
                // left out of the error broadcast, while an empty one is sent as is.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);

                    // The result counts only if no cancel flag was set and neither the loader nor
                    // a leftover expander reports itself cancelled; otherwise any playlist that
                    // was read is dropped.
                    if (!cancelled &&
                            (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {

                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // currentPlaylist changes only on a successful load, so a stale,
                                // missing or failed file keeps the previous playlist in place.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(PARAM_FILENAME, fileName);
                                sendBroadcast(broadcastIntent);
                            }

                            return;
                        }

                        // A null playlist is reported with the status loadPlaylist left behind:
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(PARAM_STATUS, status.name());
                        broadcastIntent.putExtra(PARAM_FILENAME, fileName);
                        sendBroadcast(broadcastIntent);

                        return;
                    }
                    else {
                        // A cancelled load is reported through the error broadcast with status
                        // CANCELLED_LOADING, not through the not-loaded broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static playlist once. When nothing has been loaded, the final else
                // branch reports ERROR_EXPANDING with neither a file name nor an id.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                String fileName = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                boolean saveAfterExpanding = false;

                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    // Resources.getStringArray throws Resources.NotFoundException for an id with
                    // no array, so all four ids must be given.
                    filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(PARAM_FILENAME);
                    // Saving needs a non-empty name and the flag set to true. A null name passes
                    // this test, because "".equals(null) is false, and savePlaylist then ends as
                    // ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(fileName) &&
                            intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    Resources resources;

                    if (!cancelled) {
                        if (playlist != null &&
                                (resources = getResources()) != null) {
                            // The new expander takes the id and name of the current playlist.
                            // Picture, author, comment and album are copied from it next, and then
                            // the tracks from the four arrays are added before build.
                            if ((playlistExpander =
                                    new Playlist.PlaylistExpander(
                                            playlist.id, playlist.name)) != null) {
                                final String[] files =
                                        resources.getStringArray(filesResId);

                                final String[] titles =
                                        resources.getStringArray(titlesResId);

                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);

                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                // The volatile field is read once into a local, so the metadata,
                                // addTracks and build calls all work on the same expander.
                                final Playlist.PlaylistExpander expander = playlistExpander;
                                expander.picture = playlist.picture;
                                expander.author = playlist.author;
                                expander.comment = playlist.comment;
                                expander.album = playlist.album;

                                expandedPlaylist =
                                        expander.addTracks(
                                                files,
                                                titles,
                                                descriptions,
                                                trackTypes).build();
                            }
                        }
                    }
                    else {
                        // A cancel that arrived before expansion began means no expander was made;
                        // the playlist's own id goes with CANCELLED_EXPANDING.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);

                        return;
                    }

                    // A cancel that arrives during addTracks or build is noticed only here. The
                    // built playlist is then thrown away and currentPlaylist keeps the playlist
                    // from before the expand.
                    if (playlistExpander != null &&
                            playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        return;
                    }

                    if (expandedPlaylist != null) {
                        // EXPANDED is set and broadcast before any save, so listeners learn the
                        // new id even if the save then fails. savePlaylist then moves the status
                        // to SAVING, and on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);

                            return;
                        }
                    }
                    else {
                        // A null result from build is reported with the id of the playlist that
                        // was being expanded.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this intent runs. If nothing was ever
                // loaded or set, that is null and savePlaylist ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(PARAM_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // This actions is handled in method onStartCommand.
            }
        }
    }

    /**
     * Loads a playlist from the given file.
     *
     * @param fileName  Name of the playlist file
     * @param maxAge    Maximum age in milliseconds allowed since the last time
     *                  the file was saved. A value of 0 or less skips the
     *                  age check.
     * @return Loaded playlist. null if it is stale or an error occurs.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {

        // A new loader per load replaces the field, so a cancel intent or onDestroy acts on this
        // load and not on an earlier one.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (playlistLoader != null) {
            try {
                // The time is taken before open, so time spent opening the file does not add to
                // the file's age.
                final long now = System.currentTimeMillis();

                playlistLoader.open(this, fileName);

                // If the loader was cancelled during open(), the status stays LOADING and null is
                // returned; a failed open is ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: with now at 90,000,000 and a timestamp of 3,000,000, the age is
                    // 87,000,000 ms. That is more than the default 86,400,000, so the status is
                    // STALE. A timestamp later than now gives a negative age, which also counts as
                    // stale when maxAge is above 0.
                    final long playlistAgeMilliSecs = now - playlistLoader.timestamp;

                    if (maxAge > 0 &&
                            (playlistAgeMilliSecs < 0 ||
                                    playlistAgeMilliSecs > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Only this branch reads the playlist. FRESH is set after load returns, so
                        // an IOException from load leads to ERROR_LOADING instead.
                        playlist = playlistLoader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException. NOT_FOUND is not broadcast here; the caller sends
                // it in the not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * If playlist is not null and the file name was passed as a
     * parameter, it saves the playlist to that file.
     *
     * @param fileName Name of the file to save the playlist to.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist, a null name or an empty name fails before any writing, with
        // ERROR_SAVING; the name is added to the error broadcast only when it is not null.
        if (playlist == null ||
                fileName == null ||
                "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist so it can write it, and it is stored in the shared field
        // where a cancel intent can set its action. onDestroy leaves it alone because status is
        // now SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader == null) {
            return;
        }

        try {
            // If save throws an IOException, the status becomes ERROR_SAVING and the error
            // broadcast carries the file name; no saved broadcast is sent.
            playlistLoader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(PARAM_FILENAME, fileName);
            sendBroadcast(broadcastIntent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit writes the preference synchronously, so getStatus called from another component right
     * after this sees the new value. The stored value outlives the service, so getStatus still
     * reports the last status written after the service has stopped.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences =
                getSharedPreferences(
                        "com.tortalio.ofisialsongasiangames2018.Audio348368.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(INTERNAL_PARAM_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. Enum valueOf throws IllegalArgumentException
     * for a string that is not a constant name, but setStatus only ever stores names from name().
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(
                        "com.tortalio.ofisialsongasiangames2018.Audio348368.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (preferences != null &&
                preferences.contains(INTERNAL_PARAM_STATUS)) {
            playlistStatus =
                    PlaylistStatus.valueOf(
                        preferences.getString(INTERNAL_PARAM_STATUS,
                                PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    /**
     * Like the helpers below, this reads the stored preference rather than a field, so callers
     * need only a ContextWrapper and no instance of the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or an expand is in progress by the stored status, for example right after
     * ACTION_LOAD sets LOADING and before loadPlaylist replaces it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);

        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a save or an expand is in progress by the stored status. An expand with saving
     * requested moves from EXPANDING through EXPANDED to SAVING, so for a moment in between this
     * returns false.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);

        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * The broadcast carries the status as it stands when this is called, so each caller sets the
     * failure or cancel status first. Only the file name or id that is not null is added.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_STATUS, status.name());

        if (fileName != null) {
            broadcastIntent.putExtra(PARAM_FILENAME, fileName);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcastIntent);
    }

}
