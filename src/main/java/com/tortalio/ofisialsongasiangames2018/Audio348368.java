/*
 * Runs an Android audio player screen: a RecyclerView playlist, transport, shuffle and repeat
 * buttons, a seek bar with time labels, an options menu, and a per-track context menu for caching,
 * ringtones, sharing and track info. onStart binds a playback service and a cache service and
 * registers three broadcast receivers, and onStop releases them all. The connection callback hands
 * this activity's playlist to the playback service, or adopts the service's copy when it holds the
 * same list. The playlist is either built from resource arrays in onCreate or, when expandable,
 * loaded from or expanded into a file by a playlist manager service whose results arrive as
 * broadcasts. Shuffle and repeat choices live in named preferences and override a loaded
 * playlist's own modes, while the list position is kept in this activity's own preferences. Track
 * information is fetched asynchronously behind a progress dialog and shown in a second dialog,
 * whose content is saved with the instance state.
 */
package com.tortalio.ofisialsongasiangames2018;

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
import android.graphics.Color;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * Implements the adapter's click and long-press callbacks alongside the view click listener, so
 * updateAdapter can pass this one instance as context, track click listener and context menu
 * listener, and onCreate can register it on each player button.
 */
public class Audio348368 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener {

    private static boolean initialized = true;
    /**
     * Static, so one resolver is shared by every instance of this activity; isParentReachable asks
     * it with this activity and a fixed key.
     */
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();
    /**
     * Holds the vibrant palette color last applied to the music controls background; it changes
     * only when the palette hands over something other than white.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText, kept even while the title view is missing; it is
     * saved with the instance state, restored in onCreate, and compared with the no_track string
     * when playback stops.
     */
    private String statusText;

    /**
     * -1 until onCreate resolves it through AppInfo; the resolved index is what the share actions
     * use to look up the app name for their fallback text.
     */
    int appIndex = -1;

    /**
     * Ringtone, notification or alarm request (1, 2 or 3, matching the context menu group) that is
     * waiting for a permission or settings answer; -1 when nothing is pending. The same value
     * serves as the permission request code.
     */
    private int pendingRequestCode = -1;
    /**
     * List index of the track that the pending request applies to, or -1; each outcome of the
     * dialogs and permission callbacks resets it together with pendingRequestCode.
     */
    private int pendingRequestValue = -1;

    /** The audio player mode. */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused by showToast, so a new shuffle or repeat message
     * replaces the text of the one on screen instead of queueing a second toast.
     */
    private Toast toast = null;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still point at the
     * service while serviceBound is false; most callers therefore test this reference rather than
     * the flag.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects; CacheStateTask reads it from its background thread and
     * does nothing without it.
     */
    private AudioCacheService cacheService;
    /**
     * These starting values are replaced by applyColors during onCreate; accentColor colors the
     * primary controls and active indicators, tintColor the inactive shuffle and repeat
     * indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested and cleared in onStop, so onStart does not bind twice and
     * onStop knows to unbind even before a connection has arrived.
     */
    private boolean bindPending = false;
    private boolean cacheBound;
    /**
     * These flags gate both the context menu entries and the matching handlers in
     * onContextItemSelected, so a switched-off action does not run even if its item exists.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is shown as an action or
     * removed.
     */
    private boolean shareOptionVisible = true;
    /**
     * True when the resource arrays describe a playlist that the playlist manager service must
     * expand; the playlist then arrives by broadcast and is saved to and loaded from a file
     * instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu honors it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists and survives
     * recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * When true, the first track is played once both a playlist and the service are available,
     * through onServiceConnected or updateAdapter; each of those clears it after acting.
     */
    private boolean pendingRefresh;
    /**
     * Visibility the next blink tick applies to the current time: true shows it, false hides it.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread, so runnables posted from the track info
     * callbacks touch dialogs and views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it,
     * onStop unregisters and clears it, so the null test prevents a double registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The running cache status pass, if any; updateCacheStates cancels it before starting a
     * replacement and onStop cancels it without one.
     */
    private CacheStateTask cacheStatusTask;

    /**
     * Root of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info dialog, saved with the instance state and applied after
     * the description text is laid out.
     */
    int trackInfoScrollY;
    /**
     * The track info fields are the dialog's content; they are kept outside the dialog so
     * onSaveInstanceState can store them and a recreated activity can show the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is meant to be on screen; its OK button and cancel both
     * clear it, and a true value restored in onCreate makes the saved playlist load with an age
     * limit of 0.
     */
    boolean showingTrackInfo;

    /**
     * Item whose track information is being fetched behind the progress dialog; a non-null saved
     * value also makes onCreate load the playlist with an age limit of 0.
     */
    AudioItem pendingItem;
    /**
     * Worker fetching the pending item's information; cancelling the progress dialog or destroying
     * the activity cancels it, and onTrackInfoLoaded drops it.
     */
    AsyncInfoTask pendingTask;
    /**
     * Volatile so reads from other threads see the latest value; isNewTrackInfo rejects a url
     * equal to this value, so a live stream with that url gets its info without a metadata fetch.
     */
    volatile String lastBadHtml;

    private Playlist playlist;

    private CacheManager cacheManager;

    // Menu stuff
    private MenuItem refreshMenuItem;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;

    // Player views
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cached title view; clearing it makes the next updatePlayerUi rewrite the title from the
     * service's now-playing text, which is how playTrackAt and onStop force a title refresh.
     */
    private TextView titleView;

    // Progress bar
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText, so the blink runnable and the visibility resets do
     * nothing until that first lookup has happened.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Blinks the current time while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Each tick flips the current time between visible and invisible, so BlinkTimer's
            // repeated runs make the time flash while paused; stopping the timer alone can leave
            // it hidden, which is why each stop here is followed by setting it visible.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Playlist
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Service connection for playback service
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder is the service's LocalBinder in this process, so the service object
            // itself is taken from it and called directly.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();

            // The flag and reference are set before updatePlayerUi, which enables the seek bar
            // only when a service exists and holds this activity's playlist.
            serviceBound = true;
            updatePlayerUi();

            // Receivers are unregistered while stopped, so a pause that happened in that time is
            // caught here by reading the state directly and starting the blink.
            if (audioService.getState() == AudioService.State.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Sync the playlist with the one already loaded in AudioService
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service without tracks simply receives this playlist; startOffset 0 and
                // autoResume false hand it over without resuming from an earlier position.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When the service already holds the same list, its instance replaces ours so
                    // the current index and player state shown in the rows match what is playing;
                    // a different list leaves both untouched.
                    if (playlist.isSameAs(currentPlaylist)) {

                        playlist = currentPlaylist;

                        audioService.startOffset = 0;
                        audioService.setAutoResume(false);

                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // A refresh requested before the connection is carried out now, starting at the
                // first track.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are read through preferences first, so they show the last user choice
            // rather than the service's mode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // Service connection for caching service
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;

            // Load the cache database
            cacheService.requestLoad("Audio348368_cache.dat");
            // Loading the cache database is requested first, then a status pass runs against it;
            // the pass needs cacheService, which is why it waits for this connection.
            updateCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache manager goes with the service that provided it.
            cacheManager = null;
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio348368_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Set up the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio348368_activity_title);

        // Inflating the stub swaps it for the music controls layout; with NO_ID the inflated root
        // keeps the id from its own layout instead of being renamed.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // These null checks share the lazy lookup of updatePlayPauseButtons, which fills the same
        // fields if they are still empty.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is used without a null check here and in later handlers, so the layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name as not resolved yet.
        if (appIndex == -1) {
            appIndex = AppInfo.getAppIndex(this);
        }

        // Set when the saved state holds an item whose info was loading; it forces a fresh
        // playlist load with an age limit of 0.
        boolean cancelLoading = false;

        // Restore saved state, if available.
        if (savedInstanceState != null) {

            // The keys read here must match the ones written in onSaveInstanceState; missing keys
            // give false, null or the given default.
            final boolean show = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = show;

            // Get the HTML document that failed to load.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Get the pending audio item to show track information for.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                cancelLoading = true;
            }

            // This information is shown in the track info dialog.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore current player status
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitleText also stores the text in statusText again, so the restored title
            // survives the next save.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // Restoring these flags lets onCreateOptionsMenu rebuild the refresh item and its
            // spinner as they were.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // A refresh request does not carry over into a new instance; it is reset on every create.
        pendingRefresh = false;

        // When no load or expansion is in progress, the playlist is produced now; otherwise the
        // running job delivers it through PlaylistManagerReceiver.
        if (!Audio348368_PlaylistManager.isLoadingOrExpanding(this)) {

            // Check if this is an expandable playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio348368_track_types, R.array.Audio348368_track_files);

            if (playlistExpandable) {

                // The refresh item is offered for every expandable playlist. The file load uses an
                // age limit of 0 when the track info dialog was showing or loading and one day
                // otherwise, so a plain first start passes DateUtils.DAY_IN_MILLIS.
                needRefreshAction = true;

                // Load the saved playlist file
                loadPlaylistFile(showingTrackInfo || cancelLoading ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Not expandable, build the playlist directly
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);

                // The save name must stay identical to the one in expandPlaylist so both builders
                // describe the same playlist.
                final String saveFilename = "Audio348368/playlist_822030_245788_348368";
                playlistBuilder.saveName = saveFilename;

                // Setup the builder and build the playlist
                Playlist.PlaylistExpander tracksBuilder = playlistBuilder.addTracks(this, R.array.Audio348368_track_files,
                        R.array.Audio348368_track_titles,
                        R.array.Audio348368_track_descriptions,
                        R.array.Audio348368_track_types);
                // The built playlist takes its shuffle and repeat modes from preferences and
                // records this class as owner before the adapter receives it.
                tracksBuilder.updateMode =  Playlist.UpdateMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();

                updateAdapter();
            }

        } else {
            // On a first start the flags are derived from the resources; after recreation the
            // saved values already hold them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio348368_track_types, R.array.Audio348368_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A spinner shown before recreation is restored while the expansion still runs;
            // PLAYLIST_EXPANDED or an expansion error hides it.
            if (Audio348368_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Setup the volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads if desired.
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Cache the screen rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // White makes applyColors take the toolbar theme's text color rather than a fixed color.
        applyColors(Color.WHITE);
    }

    /**
     * Color.WHITE is treated as a request for the theme default: accentColor then comes from the
     * toolbar theme's text color, and stays as it was if that theme attribute does not resolve.
     * tintColor is derived from the accent through the theme's secondary text color, or equals the
     * accent without a toolbar theme. Views missing from the layout are skipped.
     */
    private void applyColors(int color) {

        // Set the text color for the music player views
        if (color == Color.WHITE) {

            // Use the current theme's default color
            int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }

        } else {
            accentColor = color;
        }

        tintColor = accentColor;

        int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the tint color; their indicator methods switch to the accent
        // for an active mode.
        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int paletteVibrant, int paletteColor) {

        // A white vibrant swatch leaves the controls background alone, while the palette color is
        // passed on in every case, so a white one falls back to the theme colors.
        if (paletteVibrant != Color.WHITE) {
            toolbarColor = paletteVibrant;

            // Set the music controls background color
            final LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(paletteColor);
    }

    private static String getEventName() {
        // Produces "audio_event" from the activity type name.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {

        super.onStart();

        // The player type preference is reread on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Make sure service is running
        if (!serviceBound && !bindPending) {

            // bindPending stops a second bind between bindService and onServiceConnected. It is
            // cleared in onStop.
            bindPending = true;
            // One flag guards both bindings because they are requested together; the playback
            // intent carries the start action and player type 0.
            Intent intent = new Intent("com.tortalio.ofisialsongasiangames2018.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.tortalio.ofisialsongasiangames2018.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Start getting broadcast intents from service
        if (audioServiceReceiver == null) {
            // These five actions match the branches of AudioServiceReceiver.
            IntentFilter audioServiceFilter = new IntentFilter("com.tortalio.ofisialsongasiangames2018.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.tortalio.ofisialsongasiangames2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.tortalio.ofisialsongasiangames2018.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.tortalio.ofisialsongasiangames2018.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.tortalio.ofisialsongasiangames2018.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Start getting broadcast intents from ringtone service
        if (ringtoneReceiver == null) {
            // Outcomes of SetRingtoneService arrive here as broadcasts.
            IntentFilter ringtoneFilter = new IntentFilter("com.tortalio.ofisialsongasiangames2018.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.tortalio.ofisialsongasiangames2018.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager results, one broadcast per load, save or expansion outcome.
            IntentFilter playlistFilter = new IntentFilter("com.tortalio.ofisialsongasiangames2018.Audio348368.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.tortalio.ofisialsongasiangames2018.Audio348368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.tortalio.ofisialsongasiangames2018.Audio348368.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.tortalio.ofisialsongasiangames2018.Audio348368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.tortalio.ofisialsongasiangames2018.Audio348368.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // The player views are refreshed from whatever service reference is held; with none, the
        // seek bar stays disabled until the service connects.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {

        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED status starts a new
        // expansion, a SAVED status reloads the file with a one-day age limit, and any other
        // status does nothing.
        if (playlistExpandable) {

            AdHelper.onActivityRestart();
            final PlaylistStatus status = Audio348368_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Handles back key press events.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are written on every pause, so updateAdapter can
        // scroll back after the activity returns.
        savePlaylistPosition();
        retainedInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Expandable playlists are written back to the file when the activity stops, unless the
        // manager is already saving or expanding.
        if (playlistExpandable) {
            // Save the playlist unless the manager is already saving or expanding it
            if (!Audio348368_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheStatusTask != null) {
            // Cancelling stops the task's loop between rows, and its onPostExecute checks the
            // cancel flag before touching the list.
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Disconnect from service
        if (serviceBound || bindPending) {
            // Receivers and the binding are released in onStop to pair with their registration in
            // onStart, also when the service has not connected yet or has disconnected. Resetting
            // bindPending lets the next onStart bind again.
            unbindService(playbackConnection);
            serviceBound = false;
        }
        // The cache binding was requested together with the playback one, so a pending bind means
        // it must be released too.
        if (cacheBound || bindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        bindPending = false;

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these views makes the next start look them up again and rewrite the title.
        titleView = null;
        seekBar = null;

        // The next start's player connection blinks the time again if playback is still paused.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Also clears startProgressWhenReady, so a spinner requested while stopped is not shown
        // later.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stop any pending task.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Indicate that this is a retained instance.
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the system wishes to save the state of the activity or when switching to landscape
     * mode, etc.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Every key written here is read back in onCreate under the same name.
        super.onSaveInstanceState(bundle);

        // Put the pending audio item.
        if (pendingItem != null) {
            // Written only when an info load is pending; a missing key reads back as null and no
            // reload is forced.
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Save the last bad HTML page that was attempted to be loaded.
        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position of the track info dialog
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll is measured only while the dialog is showing; otherwise no scroll key is
            // written and onCreate falls back to 0.
            final View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the track info dialog information
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the current status
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Starts an expansion by the playlist manager service: a builder with the same save name,
     * update mode, current shuffle and repeat modes and owner class becomes the manager's current
     * playlist, and the intent carries the resource array ids and file name. The expanded list
     * comes back as a PLAYLIST_EXPANDED broadcast, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {

        // The application context is used for the service intent, so the request does not depend
        // on this activity instance.
        Intent intent = new Intent("com.tortalio.ofisialsongasiangames2018.Audio348368.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio348368_PlaylistManager.class);

        // Send the expandable playlist
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);

        final String saveFilename = "Audio348368/playlist_822030_245788_348368";
        playlistBuilder.saveName = saveFilename;
        playlistBuilder.updateMode =  Playlist.UpdateMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio348368_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio348368_track_files);
        intent.putExtra("com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio348368_track_titles);
        intent.putExtra("com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio348368_track_descriptions);
        intent.putExtra("com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio348368_track_types);
        // The file name is shared with loadPlaylistFile and savePlaylistFile; SAVE_AFTER_EXPANDING
        // asks the manager to write the result to it.
        intent.putExtra("com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.FILENAME", "Audio348368_playlist.json");
        intent.putExtra("com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the list index saved by savePlaylistPosition. A pending refresh plays the first track
     * when the service is stopped, or paused on a different list; when paused on the same list
     * nothing restarts, but the request is still cleared.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // This instance is passed as context, track click listener and context menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio348368));
        } else {
            // Update the list data
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // getPreferences is private to this activity class, so the list index does not collide
        // with values kept by other activities.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {

            // Get the last visible position in the list
            final int listIndex = settings.getInt("listIndex", 0);

            // Scroll the list if needed
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (pendingRefresh && playlist != null && audioService != null) {
            final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrackAt(0);
            }
            pendingRefresh = false;
        }
    }

    /**
     * Plays the clicked track in the service.
     *
     * @param position The position of the track in the current playlist.
     */
    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // dropped.
        if (position < 0) {
            // Invalid index
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the track at the specified index.
     *
     * @param index The zero-based index in the playlist.
     */
    private void playTrackAt(int index) {

        // Set the new current track
        if (playlist != null) {
            // The playlist's current index is set first, then the row is fetched through the
            // adapter; without a row or a service the method returns with the index already
            // changed. Otherwise the service receives this playlist, from offset 0 without
            // auto-resume, and a play intent carrying the index.
            playlist.setCurrentIndex(index);
        }

        // The recycler view is assumed to exist; only the adapter is null-checked.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (playlistAdapter != null) ? playlistAdapter.getItem(index) : null;
        if (item == null || audioService == null) {
            // Invalid track index
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startOffset = 0;
        audioService.setAutoResume(false);

        // Action and class come from the connected service, so the intent targets that service
        // with the action it expects.
        final Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playTrackIntent.putExtra("com.tortalio.ofisialsongasiangames2018.extra.TRACK_INDEX", index);
        // Afterwards titleView is cleared, making the next updatePlayerUi write the new track's
        // title.
        startService(playTrackIntent);

        // Force display update
        titleView = null;

        // Bind the service if it isn't connected yet
        if (!serviceBound) {

            // audioService can be non-null while unbound after onStop or a disconnect, so this
            // path binds again with the play intent and marks the bind as pending for onStart and
            // onStop.
            bindPending = true;
            bindService(playTrackIntent, playbackConnection, Context.BIND_AUTO_CREATE);

        } else {
            updatePlayerUi();
        }
    }

    /**
     * Named preferences shared by every instance that opens this name; they hold the REPEAT_MODE
     * and PLAYLIST_MODE values read by getRepeatMode and getShuffleMode.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.tortalio.ofisialsongasiangames2018.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the new repeat mode for the playlist.
     *
     * @param mode The new repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {

        // Applies the mode to the service and to this activity's playlist, updates the indicator,
        // stores the mode's name in preferences and shows the toast; a null or empty toast, as
        // from the options menu, keeps it silent.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Save the new mode in preferences
        final SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a following getRepeatMode already sees the new
                // name.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SHUFFLE rebuilds this playlist's shuffled order. The service's playlist gets the same mode
     * and is reshuffled only when its order differs from ours, or when we have no playlist, so a
     * list whose order already matches is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {

        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Make sure the shuffle order is properly built
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                final boolean rebuild = (playlist != null) ? !audioServicePlaylist.hasSameOrder(playlist) : true;
                if (rebuild) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Save the new shuffle mode in preferences
        final SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Gets the repeat mode of the playlist from preferences or the currently loaded playlist.
     *
     * @return The repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {

        // Try getting the repeat mode from preferences first
        Playlist.RepeatMode mode = null;
        // The stored name wins; OFF is the default when nothing is stored, and Enum.valueOf throws
        // IllegalArgumentException for a stored name that is not a RepeatMode.
        final SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // Fallback is the loaded playlist
        if (mode == null) {
            // The playlist and service fallbacks are reached only when the preferences could not
            // be obtained.
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                mode = (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Gets the shuffle mode of the playlist.
     *
     * @return {@link Playlist.ShuffleMode#SEQUENTIAL}  if tracks are  played in order;
     * {@link Playlist.ShuffleMode#SHUFFLE}  if items are played in shuffle order.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        // Try getting the shuffle mode from preferences first
        Playlist.ShuffleMode mode = null;
        // Same lookup as getRepeatMode under PLAYLIST_MODE, with SEQUENTIAL as the default.
        final SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Fallback is the loaded playlist
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                mode = (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePlaylistPosition() {
        // Saves the first fully visible row together with the player state and current track;
        // NO_POSITION, as with an empty list or no row fully in view, is stored as 0.
        if (layoutManager != null) {

            // Save this as the last track position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Use the getPreferences method so we can save state for each class name
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // The state is saved by enum name next to the current track index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Commit the edits
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share option only if requested
        if (shareOptionVisible) {
            // Shown as an always-visible share action when enabled, and removed from the menu
            // otherwise.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; a spinner requested before
        // the menu existed is shown on it now, and refreshMenuItem is nulled when the item is
        // removed so the spinner methods skip it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class variant receives the inflater and the menu; the final false is passed as
        // given.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Called when the options menu is shown.
     *
     * @param menu The menu
     * @return True if the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The submenu check marks are set from the stored modes each time the menu opens, so they
        // follow changes made through the indicator buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = shuffleMenu.findItem(shuffleModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                }
                item = repeatMenu.findItem(repeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        final int menuItemId = item.getItemId();

        switch (menuItemId) {

            // The shuffle cases leave handled false, so the base class still receives these items
            // after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat changes require a loaded playlist; without one the item falls through to the
            // base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop is reported as handled even when no service is connected.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // With a prepared service the text is the listening_to string for the now-playing
            // text, unless that is the no_track string, followed by the current item's web url;
            // now-playing "Song A" and a web url U give the listening_to text for "Song A", a
            // space, then U. Without a prepared service the playlist's current item goes through
            // buildShareText, and an empty result shares the app name.
            case R.id.share:

                String text = "";

                // Put the now playing text and track URL into the share text.
                if (audioService != null && audioService.isPrepared()) {

                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    // As a last resort the app name is shared.
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;

                break;

            case R.id.refresh:

                // Save the list position
                savePlaylistPosition();

                // Check for an updated playlist.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is connected and holds a playlist that isSameAs this activity's;
     * the transport buttons and service broadcasts act on the service only then.
     */
    private boolean isPlaylistCurrent() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Called when the user long-clicks on a track and a context menu
     * will appear.
     *
     * @param menu
     * @param menuItemIndex
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int menuItemIndex) {

        // The group ID identifies the action, the item ID is the track index
        if (playlist != null && playlist.isValidIndex(menuItemIndex)) {

            // An invalid index or a missing playlist leaves the menu empty. Each added item's
            // group id names the action that onContextItemSelected runs, and its item id is the
            // row index.
            final AudioItem item = playlist.getItem(menuItemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Group 6 opens the track info dialog.
                menu.add(6, menuItemIndex, Menu.NONE, R.string.audio_context_menu_track_info);

            } else {

                // Case: An unknown track.
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            }

            // Allow setting the track as the ringtone, if desired.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                // Ringtone is offered only on devices that report a phone, or when the telephony
                // service is absent.
                menu.add(1, menuItemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            // Allow setting the track as the notification sound, if desired.
            if (notificationMenuEnabled) {
                menu.add(2, menuItemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            // Allow setting the track as the alarm sound, if desired.
            if (alarmMenuEnabled) {
                menu.add(3, menuItemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            // Allow sharing the track, if desired.
            if (shareMenuEnabled) {
                menu.add(4, menuItemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }

            // The cache and playback actions, each where its handler in onContextItemSelected acts.
            if (item != null && item.isCacheable() && !item.source.isLive()) {
                // Download-and-play (11) and download-only (12) are offered only for cacheable
                // items that are not live streams, the same test their handlers repeat.
                menu.add(11, menuItemIndex, Menu.NONE, R.string.audio_context_menu_download_play);
                menu.add(12, menuItemIndex, Menu.NONE, R.string.audio_context_menu_download);
            }
            // Cancel appears only while the bound cache service reports this url as downloading.
            if (item != null && cacheService != null && cacheService.getStatus(item.url) == CacheItem.CacheStatus.DOWNLOADING) {
                menu.add(13, menuItemIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
            }
            // Exactly one of resume, play or pause is added: resume when this row is the service's
            // current track and paused, pause when it is current and playing, play in every other
            // case. Stop and restart are added for the current row unless the service is stopped.
            final boolean current = isPlaylistCurrent() && playlist.isCurrentIndex(menuItemIndex);
            if (current && audioService.isPaused()) {
                menu.add(15, menuItemIndex, Menu.NONE, R.string.audio_context_menu_resume);
            } else if (!(current && audioService.isPlaying())) {
                menu.add(14, menuItemIndex, Menu.NONE, R.string.audio_context_menu_play);
            } else {
                menu.add(16, menuItemIndex, Menu.NONE, R.string.audio_context_menu_pause);
            }
            if (current && !audioService.isStopped()) {
                menu.add(17, menuItemIndex, Menu.NONE, R.string.audio_context_menu_stop);
                menu.add(18, menuItemIndex, Menu.NONE, R.string.audio_context_menu_restart);
            }
            // Delete appears when the bound cache service has a saved copy of the url.
            if (item != null && cacheService != null && cacheService.isSaved(item.url)) {
                menu.add(19, menuItemIndex, Menu.NONE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem contextItem) {

        // Handle context menu selections by index set when creating the menu.
        final int listIndex = contextItem.getItemId();
        // The item id carries the row index; -1 and unknown group ids go to the base class, and
        // each handled group returns true whether or not its action ran.
        if (listIndex != -1) {

            final int groupId = contextItem.getGroupId();
            switch (groupId) {

                case 6:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(listIndex);
                        if (item != null) {
                            item.source.isLive();
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog for the progress dialog reads it to choose and start
                            // the loader.
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                // Play and resume both go through playTrackAt with the row index.
                case 14:
                    playTrackAt(listIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(listIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track; otherwise the selection is ignored.
                    if (audioService != null && playlist != null && isPlaylistCurrent()) {
                        if (playlist.isCurrentIndex(listIndex)) {

                            audioService.startOffset = 0;
                            audioService.setAutoResume(false);

                            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null && isPlaylistCurrent()) {
                        if (playlist.isCurrentIndex(listIndex)) {

                            audioService.startOffset = 0;
                            audioService.setAutoResume(false);

                            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18:
                    // Restart on the playing row seeks the service to 0 and resets the cached
                    // progress; on any other row only the cached progress is reset, which needs
                    // the cache service. The list is redrawn when either happened.
                    boolean updateList = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                            audioService.startOffset = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemKey(listIndex), 0);
                            }

                            updateList = true;
                        } else {

                            // Set the cached item progress, if cached
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemKey(listIndex), 0);
                                updateList = true;
                            }
                        }

                        if (updateList) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 11:
                    // Download the track and play it when done
                    if (playlist != null) {
                        // The bound cache service is called directly; without it, the same request
                        // goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY set,
                        // matching the third argument of the bound call.
                        final AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.url, false, true);
                            } else {
                                final Intent downloadIntent = new Intent("com.tortalio.ofisialsongasiangames2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.tortalio.ofisialsongasiangames2018.extra.FROM_URI", selectedItem.url);
                                downloadIntent.putExtra("com.tortalio.ofisialsongasiangames2018.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    // Download the track without playing it
                    if (playlist != null) {
                        // Same as download-and-play with autoplay off in both the bound call and
                        // the intent.
                        final AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.url, false, false);
                            } else {
                                final Intent downloadIntent = new Intent("com.tortalio.ofisialsongasiangames2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.tortalio.ofisialsongasiangames2018.extra.FROM_URI", selectedItem.url);
                                downloadIntent.putExtra("com.tortalio.ofisialsongasiangames2018.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        final AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    break;

                case 1:
                    // The settings write permission is checked first; with it, the storage
                    // permission step follows directly, and without it requestWriteSettings sends
                    // the user to the system screen and onActivityResult resumes the flow.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, listIndex);
                        } else {
                            requestWriteSettings(1, listIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, listIndex);
                        } else {
                            requestWriteSettings(2, listIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, listIndex);
                        } else {
                            requestWriteSettings(3, listIndex);
                        }
                    }
                    break;

                case 4:
                    // Per-item share uses buildShareText, falling back to the app name when it
                    // returns empty; a missing item or playlist shows an error toast and nothing
                    // is shared.
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(listIndex);
                            if (item != null) {
                                String text = buildShareText(item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 19:
                    // Delete the cached copy of the track
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null) {
                            // Delete uses the bound service, or an explicit DELETE intent when
                            // unbound.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.url);
                            } else {
                                final Intent deleteIntent = new Intent("com.tortalio.ofisialsongasiangames2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.tortalio.ofisialsongasiangames2018.extra.FROM_URI", selectedItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(contextItem);
            }

            return true;
        }

        return super.onContextItemSelected(contextItem);
    }

    /**
     * Starts a new pass of the cache state task over the rows.
     */
    private void updateCacheStates() {
        // An AsyncTask runs only once, so each pass needs a new instance; cancelling the previous
        // one keeps two passes from updating the same rows.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
        }
        cacheStatusTask = new CacheStateTask();
        // owner must be set before execute because the background work reads the playlist and
        // services through it.
        cacheStatusTask.owner = this;
        cacheStatusTask.execute();
    }

    /**
     * Records the request, then ends in one of three ways: without the storage permission it shows
     * a rationale dialog or asks directly, using the tone as request code and leaving the pending
     * values for onRequestPermissionsResult; with the permission, the tone is set now and the
     * pending values are cleared.
     */
    private void requestStoragePermission(int tone, int listPosition) {
        pendingRequestCode = tone;
        pendingRequestValue = listPosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed before requesting it
                showConfirmationDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending tone, so
                                        // onRequestPermissionsResult can map the answer back to
                                        // ringtone, notification or alarm.
                                        ActivityCompat.requestPermissions(Audio348368.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining, or any other button, drops the request.
                                        pendingRequestCode = -1;
                                        pendingRequestValue = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                            }

                        }
                );

                return;
            }

            // No explanation needed, request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    tone);

            return;
        }

        // Permission is already available, use it now.
        switch (tone) {
            case 1:
                // Tones 1, 2 and 3 map to ringtone, notification and alarm; other values set
                // nothing.
                setAsRingtone(listPosition, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(listPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(listPosition, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant; the cancel
     * listener covers closing the dialog by back or by touching outside.
     */
    private void showConfirmationDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 come from requestStoragePermission; the list index is read from
        // pendingRequestValue because the permission callback carries only the code. The pending
        // values are cleared after every result, including codes passed to the base class.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Stores the request and asks the user to open the system write-settings screen for this
     * package; the result arrives in onActivityResult under request code 50. Declining or
     * cancelling clears the request.
     */
    private void requestWriteSettings(int requestCode, int requestValue) {

        // Request the setting first
        pendingRequestCode = requestCode;
        pendingRequestValue = requestValue;
        showConfirmationDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.tortalio.ofisialsongasiangames2018"));
                                startActivityForResult(permissionIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }

                }
        );
    }

    /**
     * Checks if the application has been given permission to manage system settings.
     *
     * @return true if it does, false if it doesn't.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // No runtime check before Android 6
            return true;
        }

        // From API level M, write-settings access is a separate user grant read through
        // Settings.System.canWrite.
        return Settings.System.canWrite(this);
    }

    /**
     * Receives loaded information for an item, clears the pending load, and posts the dialog work
     * to the handler so it runs on the main thread. Metadata other than the empty instance adds
     * the song title below a blank line and a stream text listing status, listeners, peak, maximum
     * and bitrate; otherwise only the item title is used. Artist, album and year are blanked, so
     * those rows hide.
     */
    void onTrackInfoLoaded(final AudioItem item, final TrackMetadata trackMetadata) {

        // Clear the pending info - it's no longer referenced in the worker task
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The progress dialog is removed, not only dismissed, so the next info request
                    // builds a new one.
                    removeDialog(3);

                    // TrackMetadata.empty() is compared by reference.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {

                        // Get the line separator
                        final String newline = System.getProperty("line.separator");

                        if (trackMetadata.getSongTitle().length() > 0) {
                            // An item title "Radio" with song title "Track" gives "Radio", two
                            // line separators, then "Track".
                            trackInfoTitle = item.title + newline + newline + trackMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status selects the online text; each figure is formatted
                        // through its own string resource, and the lines are joined by the
                        // platform line separator.
                        trackInfoShoutcast =
                                getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                        getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, trackMetadata.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The scroll is reset for new content, and every field is filled before
                    // showDialog(2) because onPrepareDialog reads them when the dialog is shown.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio348368.this.showDialog(2);

                    isNewTrackInfo(item.url);
                }
            });
        }
    }

    /**
     * False for a null url or one equal to lastBadHtml; onPrepareDialog uses it to decide whether
     * a live stream's metadata is fetched.
     */
    private boolean isNewTrackInfo(String mp3Url) {
        return mp3Url != null && !mp3Url.equals(lastBadHtml);
    }

    /**
     * Called to create the specified dialog by ID.
     *
     * @param id The dialog ID.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        // Managed dialogs are created once per id and then reused until removed; id 2 is the track
        // info dialog, id 3 the progress spinner, and other ids go to the base class.
        switch (id) {

            case 2:
                // Inflate the track info dialog and wire its button.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The view is inflated without a parent because the dialog hosts it; the reference
                // is kept for onPrepareDialog and onSaveInstanceState.
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int buttonId) {
                        // Both ways of closing clear the flag, so a later save does not record the
                        // dialog as showing.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case 3:

                // Show a progress dialog while loading the track information.
                final ProgressDialog spinner = new ProgressDialog(this);
                dialog = spinner;
                spinner.setMessage(getString(R.string.getting_track_info));
                spinner.setIndeterminate(true);
                spinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        // Cancel the track info task
                        if (pendingTask != null) {
                            // Cancelling the spinner cancels the worker and removes the dialog so
                            // the next request creates a fresh one; if no task is pending, nothing
                            // is removed.
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }

                });
                break;
        }

        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Prepare the dynamic dialog content; this is called each time the dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // For id 2 the stored fields fill the dialog; for id 3 the loader is chosen and started,
        // so each showDialog(3) begins a load.
        if (id == 2) {

            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Hide the field if there is no artist
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field hides its heading, divider and text together when empty, and
                // shows all three with the text otherwise; missing views are skipped.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Hide the field if there is no album
                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Hide the field if there is no year
                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Hide the field if there is no shoutcast info
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Hide the field if there is no description
                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text is laid out; it is
                            // restored only when a description is present.
                            scrollView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            }
                            );
                        }
                    }
                }

            }

        } else if (id == 3) {

            // Without a pending item the spinner is removed through the handler. A live stream
            // with a new url fetches metadata, one whose url equals lastBadHtml gets its info
            // without metadata, an asset item is read from its asset file, and anything else goes
            // through RemoteInfoTask with its url.
            final AudioItem infoItem = pendingItem;
            if (infoItem != null) {

                if (infoItem.source.isLive()) {

                    if (isNewTrackInfo(infoItem.url)) {

                        // Get online metadata
                        pendingItem = infoItem;
                        // The listener delivers the result back to this activity together with the
                        // item it was requested for.
                        MetadataTask.Listener listener = new Audio348368_MetadataListener(this, infoItem);

                        MetadataTask metadataTask = new MetadataTask(listener);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{infoItem.url});
                        return;
                    }

                    handler.post(new Audio348368_StreamInfoWithoutMetadata(this, infoItem));
                    return;
                }

                pendingItem = infoItem;

                // Loads the item's track information asynchronously
                TrackInfoListener listener = new Audio348368_TrackInfoListener(this, infoItem);

                // Read the information from the asset file
                if (infoItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;

                    try {
                        // Get the folder containing the track files
                        String filename = infoItem.url;
                        // The playlist's folder, when set, prefixes the asset path, so folder
                        // "music" and url "a.mp3" open "music/a.mp3"; playlist is assumed non-null
                        // here.
                        final String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }

                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor.
                        assetTask.execute(getAssets().openFd(filename));
                    } catch (IOException e) {
                        e.printStackTrace();

                        // A missing asset clears the request and, through the handler, closes the
                        // spinner and says the track info could not be had.
                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Audio348368_TrackInfoFailure(this));
                        }
                    }
                    return;
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{infoItem.url});
                return;
            }

            if (handler != null) {
                // removeDialog is posted instead of being called while the same dialog is being
                // prepared.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the write settings screen
        if (requestCode == 50) {
            // Request code 50 is the write-settings screen started by requestWriteSettings; with
            // the grant in place and a request still pending, the storage permission step resumes,
            // otherwise the request is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestValue);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }

        // Other request codes go only to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        final TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having phone service; only PHONE_TYPE_NONE counts
        // as none.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets the media audio file as the default ringtone, notification, or alarm sound.
     *
     * @param position The zero-based index of the selected track.
     * @param toneType The type identifier of the ringtone manager:
     *                 {@link RingtoneManager#TYPE_RINGTONE},
     *                 {@link RingtoneManager#TYPE_NOTIFICATION} or
     *                 {@link RingtoneManager#TYPE_ALARM}.
     */
    private void setAsRingtone(int position, int toneType) {

        // Requires external storage in the mounted state; then the playlist, a valid index, a
        // non-live item and, for ringtones only, phone service are checked in that order, each
        // failure showing its own toast.
        if ("mounted".equals(Environment.getExternalStorageState())) {

            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            // Get the item if possible
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            } else if (item.source.isLive()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(toneType)), Toast.LENGTH_LONG).show();

            } else if (!hasPhoneService() && toneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
            } else {

                // Set the ringtone using the service
                final Intent intent = new Intent(this, SetRingtoneService.class);
                // The item, the playlist folder and the tone type go to SetRingtoneService, whose
                // outcome comes back as a broadcast to SetRingtoneReceiver.
                intent.putExtra("com.tortalio.ofisialsongasiangames2018.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.tortalio.ofisialsongasiangames2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.tortalio.ofisialsongasiangames2018.SetRingtoneService.RINGTONE_TYPE", toneType);
                startService(intent);
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(toneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps only the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Builds the title plus credits in parentheses, joined by ", " in artist, album, year order,
     * then a space and the url when it is a web url; title "T", artist "A", no album, year "Y"
     * give "T (A, Y)". An item without a title yields its url, and a null item or one with neither
     * yields "".
     */
    private String buildShareText(AudioItem item) {

        String text = "";

        if (item != null) {
            final String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                // Get any credits to include in the share
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                // Include the credits if they exist
                if (hasArtist || hasAlbum || hasYear) {
                    text = trackTitle + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = trackTitle;
                }

                // Append the track URL if it is a web URL
                if (item.hasWebUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                final String trackUrl = item.url;
                if (trackUrl != null && trackUrl.length() > 0) {
                    text = item.url;
                }
            }
        }

        // A non-empty result goes through the listening_to template; an empty one is returned as
        // it is, so the callers share the app name instead.
        if (text.length() > 0) {
            text = getString(R.string.listening_to, text);
        }

        return text;
    }

    /**
     * Called when a button is clicked by the user.
     *
     * @param v The view that got clicked.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            // Play hands this playlist to the service from offset 0 and starts it at the
            // playlist's current index, or 0 without a playlist, with player type 0; without a
            // service nothing happens.
            if (id == R.id.play) {
                if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.tortalio.ofisialsongasiangames2018.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.tortalio.ofisialsongasiangames2018.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next are sent to it;
                // otherwise only this playlist's index moves and the rows redraw, and with no
                // playlist an error toast is shown.
                if (isPlaylistCurrent()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistCurrent()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Next without playback advances in MANUAL mode.
                    playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
                // state in a toast.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a press in
                // ONE_TRACK selects ALL_TRACKS and toasts repeating_all_songs.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Puts a ProgressBar on the refresh item as its action view; before the item exists it only
     * sets startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {

        // Start a progress cycle for the refresh item, if set
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {

            // Menu isn't set up yet, use a flag
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the refresh action indicator, if it's turned on.
     */
    private void hideRefreshAction() {
        // Stop progress cycle for the refresh item, if set
        if (refreshMenuItem != null) {
            // Removing the action view brings back the item's normal icon.
            refreshMenuItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }

    private static String stringForTime(int position) {
        // Positions and durations are formatted in the same unit the service reports to the seek
        // bar.
        return DurationFormat.format(position);
    }

    // Updates the seek bar and current time every second while playing
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms while the service is playing; it ends when playback
        // stops, when the seek bar is gone or when the service is missing.
        @Override
        public void run() {
            // Make sure the service is available
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(stringForTime(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Looks up the seek bar on each call, since onStop clears it. The bar is disabled unless a
     * service holds this playlist; then, once prepared, its maximum is the duration, progress and
     * times are set with -1 shown as "0:00", the title is written only when titleView was cleared,
     * and the progress updater starts if playing. In that enabled case the seek listener and play
     * and pause buttons are also refreshed.
     */
    private void updatePlayerUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistCurrent()) {

                seekBar.setEnabled(false);

            } else {

                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {

                    // Set the maximum progress value
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // Show the current track's title if it hasn't been set already
                    if (titleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // Set the initial progress
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(stringForTime(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(stringForTime(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Respond to user interaction with progress bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistCurrent()) {
                                audioService.seekTo(progress);
                            }

                            // Set the text for the time
                            setCurrentTimeText(stringForTime(progress));
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // Asks the playlist manager to load the saved playlist file
    private void loadPlaylistFile(long maxAge) {

        // The age limit travels as MAX_AGE_MILLISECS; the result returns as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and the latter starts an expansion.
        Intent intent = new Intent("com.tortalio.ofisialsongasiangames2018.Audio348368.PlaylistManager.action.LOAD", null, this, Audio348368_PlaylistManager.class);
        intent.putExtra("com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.FILENAME", "Audio348368_playlist.json");
        intent.putExtra("com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent,
     * which names only the file.
     */
    private void savePlaylistFile() {

        final Intent intent = new Intent("com.tortalio.ofisialsongasiangames2018.Audio348368.PlaylistManager.action.SAVE", null, this, Audio348368_PlaylistManager.class);
        intent.putExtra("com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.FILENAME", "Audio348368_playlist.json");

        Audio348368_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The pause button shows only when playing and the service holds this playlist; the play
     * button shows in every other case. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean fullRefresh = isPlaying && isPlaylistCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (fullRefresh) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (fullRefresh) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and use the tint color; SHUFFLE only recolors
     * the current icon with the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK gets its own icon; ONE_TRACK and ALL_TRACKS use the accent color, OFF and unknown
     * modes the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty text shows nothing; setText on the shared toast replaces its message before showing
     * it.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when the title view cannot be found, so the text is still saved
     * with the instance state.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Hands the new playlist to the audio service, keeping the current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new list to playlist before calling, so matches(playlist) compares
        // the service's list with the new one. When they do not match, the handover goes on only
        // if isSameAs holds, carrying the current track over: the old index is kept if its item is
        // still the service's current item, otherwise the new list is searched by item, then by
        // url, and a valid result becomes the current index.
        if (audioService != null && newPlaylist != null) {
            final Playlist playingList = audioService.getPlaylist();
            if (playingList != null) {
                Playlist.prepareMerge();

                if (!playingList.matches(playlist)) {
                    if (!playingList.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Find the playing track in the new list
                    int matchIndex = playingList.getCurrentIndex();
                    // An old index 3 that holds the service's current item stays 3; an old index
                    // of -1 with the current item's url at position 5 of the new list gives 5.
                    if (matchIndex == -1 || !AudioItem.areSame(playingList.getItem(matchIndex), audioService.getCurrentItem())) {
                        final AudioItem match = audioService.getCurrentItem();
                        if (match != null) {
                            matchIndex = newPlaylist.indexOf(match);
                            if (matchIndex == -1) {
                                matchIndex = newPlaylist.indexOfUrl(match.url);
                            }
                        } else {
                            matchIndex = -1;
                        }
                    }

                    // Try to keep playing the current track if it's found
                    if (newPlaylist.isValidIndex(matchIndex)) {
                        newPlaylist.setCurrentIndex(matchIndex);
                    }
                }

                // Save the current play/pause state in the new list
                newPlaylist.playerState = audioService.getState();
            }

            // Keep the audio service playlist up to date
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    private int rotation = -1;

    /**
     * Applies playlist manager results: loaded and expanded lists replace this activity's
     * playlist, keep the stored shuffle and repeat modes, are synced to the service and shown in
     * the list; a list that could not be loaded starts an expansion; among errors, only an
     * expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.tortalio.ofisialsongasiangames2018.Audio348368.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced: the new list goes to the service only if
                // it had none or was holding the old one.
                boolean playNewList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode currentRepeat = getRepeatMode();
                final Playlist.ShuffleMode currentShuffle = getShuffleMode();

                final Playlist loadedPlaylist = Audio348368_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // The loaded list's own modes are overridden by the stored preferences.
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager right away.
                    savePlaylistFile();

                    if (playNewList) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    // Update UI
                    updatePlayerUi();

                    // Start blinking the time if playback is paused
                    if (audioService != null && isPlaylistCurrent()) {
                        // Paused playback of this list starts the blink here, as
                        // onServiceConnected does.
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }

                }

            } else if ("com.tortalio.ofisialsongasiangames2018.Audio348368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.tortalio.ofisialsongasiangames2018.Audio348368.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as a load, without writing the file or starting the blink; the
                // spinner is hidden whether or not a list was delivered.
                boolean playNewList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode currentRepeat = getRepeatMode();
                final Playlist.ShuffleMode currentShuffle = getShuffleMode();

                final Playlist loadedPlaylist = Audio348368_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playNewList) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }

                // We are done loading the playlist
                hideRefreshAction();

            } else if ("com.tortalio.ofisialsongasiangames2018.Audio348368.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.STATUS");
                if (status != null) {

                    // Enum.valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.tortalio.ofisialsongasiangames2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.tortalio.ofisialsongasiangames2018.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist, then updates the player
     * views by action: state changes, position, now-playing text and error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistCurrent()) {
                return;
            }

            if ("com.tortalio.ofisialsongasiangames2018.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.tortalio.ofisialsongasiangames2018.extra.STATE");
                intent.getIntExtra("com.tortalio.ofisialsongasiangames2018.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.State; a missing extra makes valueOf
                // throw.
                switch (AudioService.State.valueOf(state)) {
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the time to "0:00".
                        updatePlayPauseButtons(true);

                        // Make sure the time is visible during preparation
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset the time now that the track is preparing
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    case Playing:
                        // Playing refreshes the whole player, which also starts the progress
                        // updater.
                        updatePlayerUi();

                        updatePlayPauseButtons(true);

                        // Make sure the time is visible during playback
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:
                        // Paused shows the play button and starts the blink.
                        updatePlayPauseButtons(false);

                        // Blink the time during pause
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }

                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // Make sure the time is visible when stopped
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Stopped blanks the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                // Update the list
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Each state change redraws the rows and starts a new cache status pass, so the
                // row states follow the player.
                updateCacheStates();

            } else if ("com.tortalio.ofisialsongasiangames2018.broadcast.POSITION_CHANGED".equals(action)) {

                // Update the seek bar
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.tortalio.ofisialsongasiangames2018.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    // Set the text for the time
                    setCurrentTimeText(stringForTime(seekPosition));
                }
            } else if ("com.tortalio.ofisialsongasiangames2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Show the track title
                String text = intent.getStringExtra("com.tortalio.ofisialsongasiangames2018.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track text; a real title is blanked when the
                // service is stopped and the current title is not no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {

                    // Blank the track status if it isn't "no track" and the audio is stopped
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitleText(text);

            } else if ("com.tortalio.ofisialsongasiangames2018.broadcast.ERROR".equals(action)) {

                String text = intent.getStringExtra("com.tortalio.ofisialsongasiangames2018.extra.ERROR_MESSAGE");
                if (text != null) {
                    // The error message replaces the title.
                    setTrackTitleText(text);
                }
            }
        }
    }

    /**
     * Reconciles each row's cache entry with the player and the local files on a background
     * thread, then redraws the list on the main thread if anything changed. It reads the owner's
     * playlist and services directly, so owner must be set before execute.
     */
    final class CacheStateTask extends AsyncTask {

        Audio348368 owner;

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean, so the cast holds; a cancelled pass leaves the
            // list alone.
            final boolean update = (Boolean)result;
            if (!isCancelled() && update && owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean needsUpdate = false;
            if (owner.playlist != null && owner.cacheService != null) {

                // Network state is read once per pass and applies to every row.
                final boolean hasOnlineConnection = NetworkUtils.isAvailable();
                final boolean hasWifiConnection = NetworkUtils.isWifiConnected();
                if (owner.audioService != null) {
                    boolean isPlaylistPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is compared in place of
                    // the active track.
                    final AudioItem activeTrack = isPlaylistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int n = owner.playlist.size();
                    // The loop checks the cancel flag so a replaced pass stops between rows.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem trackItem = owner.playlist.getItem(i);
                        if (trackItem != null) {
                            final String trackUrl = trackItem.url;
                            final boolean isActiveTrack = trackItem.matches(activeTrack);

                            // The cache status may be out of sync with the actual files
                            if (owner.cacheService.contains(trackUrl)) {

                                CacheItem item = owner.cacheService.getItem(trackUrl);

                                // Check the local file
                                if (item.available && !(hasOnlineConnection && owner.cacheService != null && trackUrl != null && trackUrl.length() > 0 && new File(owner.cacheService.getPath(trackUrl)).exists())) {
                                    owner.cacheService.setAvailable(trackUrl, false);
                                    needsUpdate = true;
                                }

                                final CacheItem.CacheStatus status = item.status;
                                // On WiFi, queued entries of cacheable, non-live tracks start
                                // downloading; entries left as PLAYING or STREAMING for a row that
                                // is not the active track are reset to STOPPED.
                                if (hasWifiConnection && status == CacheItem.CacheStatus.QUEUED) {

                                    // Download queued items once WiFi is available
                                    if (trackItem.isCacheable() && !trackItem.source.isLive()) {
                                        owner.cacheService.download(trackItem.url, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && !(isPlaylistPlaying && isActiveTrack)) {
                                    owner.cacheService.setStatus(trackUrl, CacheItem.CacheStatus.STOPPED);
                                    needsUpdate = true;
                                }
                            }

                            // The active track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged otherwise, in which
                            // case no update is flagged.
                            if (isPlaylistPlaying && isActiveTrack) {
                                if (owner.audioService.isPlaying()) {

                                    // Set the status of the item to playing or streaming
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(trackUrl, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(trackUrl, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    owner.cacheService.setStatus(trackUrl, CacheItem.CacheStatus.PAUSED);
                                }
                                needsUpdate = true;
                            }

                        }
                    }
                } else {

                    // Clear cached file references whose local file is missing
                    final int n = owner.playlist.size();
                    // Without a playback service only the availability check runs.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem trackItem = owner.playlist.getItem(i);
                        if (trackItem != null) {
                            final String trackUrl = trackItem.url;

                            if (owner.cacheService.contains(trackUrl) && owner.cacheService.getItem(trackUrl).available
                                    && !(hasOnlineConnection && owner.cacheService != null && trackUrl != null && trackUrl.length() > 0 && new File(owner.cacheService.getPath(trackUrl)).exists())) {
                                owner.cacheService.setAvailable(trackUrl, false);
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            // Update the list if something changed
            return new Boolean(needsUpdate);
        }

    }

}
