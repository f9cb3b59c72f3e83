package com.tortalio.ofisialsongasiangames2018;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Audio348354 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener
{
    private static boolean sReady = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();

    /**
     * Swatch colour from onToolbarSwatchReady, painted onto the music-controls strip; it stays 0
     * until a swatch other than -1 arrives.
     */
    private int backgroundColor;
    /**
     * Last text put into the track title view. It is kept even when the view cannot be found, so
     * onSaveInstanceState can save it, and the stopped-state branches compare it with the no_track
     * string.
     */
    private String statusText;

    /**
     * Set when playerConnection connects and cleared only in onDestroy, so after onStop unbinds it
     * can still point at the service; serviceBound, not this field, tells whether a binding is
     * live.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered in onStop; a null value means it is not registered,
     * which is what makes onStart register it once.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set true by cacheConnection on connect and false on disconnect or in onStop; onStop uses it
     * to decide whether to unbind.
     */
    private boolean cacheServiceBound;
    /**
     * The cache service from cacheConnection. Context-menu actions call it directly when it is set
     * and fall back to starting the service with an intent when it is null.
     */
    private AudioCacheService cacheService;

    /**
     * Registered in onStart and released in onStop, with the same null-means-unregistered rule as
     * audioServiceReceiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives the playlist manager's load, save, expand and error broadcasts between onStart and
     * onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The one running cache-state pass; syncCacheStates cancels the previous pass before starting
     * another, and onStop cancels it and clears the field.
     */
    private Audio348354.PlaylistCacheSyncTask cacheSyncTask;

    /**
     * Inflated once by onCreateDialog for the track-info dialog (id 2); onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track-info dialog, saved in the bundle and reapplied by a post after
     * the description is laid out; showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track-info dialog, filled by applyTrackMetadata and restored from the
     * bundle in onCreate so the dialog can be rebuilt after recreation; an empty or null field
     * hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog (id 3) is fetching. It is saved as "GettingTrackInfo",
     * and a restored non-null value makes onCreate treat track info as showing; showTrackInfo,
     * onDestroy and a cancelled fetch clear it.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch (metadata, asset or remote task); cancelled when the progress dialog
     * is cancelled or the activity is destroyed.
     */
    AsyncInfoTask infoTask;
    /**
     * A live item whose url equals this string skips the metadata fetch in onPrepareDialog and
     * gets empty metadata instead. Declared volatile and saved under the key "LastBad7Html", which
     * onCreate must read back with the same spelling.
     */
    volatile String lastBadHtml;

    /**
     * Whether the track arrays describe a list that the playlist manager must expand; it decides
     * whether onRestart reloads, onStop saves and the list is built in place.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList with a service present plays track 0
     * and clears it; onCreate sets it false.
     */
    private boolean restorePending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, kept only when needRefreshAction is true; startRefreshing puts a
     * spinner in it as its action view.
     */
    private MenuItem refreshItem;
    /**
     * Set when startRefreshing runs before the options menu exists; onCreateOptionsMenu sees it
     * and starts the spinner once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is open; either dialog button or cancel sets it
     * false, and onPrepareDialog only fills the dialog while it is true.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows. It can be the same instance the service plays (adopted in
     * onServiceConnected) or a separate one, and isPlayingThisPlaylist compares the two with
     * isSameAs.
     */
    private Playlist playlist;
    private CacheManager cacheManager = null;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index passed to AppInfo for the app name used in share text; -1 means not looked up yet,
     * which onCreate resolves.
     */
    int appIndex = -1;

    /**
     * Context-menu action waiting on a permission: 1 ringtone, 2 notification, 3 alarm; -1 means
     * nothing is pending. Every permission outcome clears it together with pendingIndex.
     */
    private int pendingType = -1;
    /**
     * Playlist row the pending permission action applies to; -1 when none.
     */
    private int pendingIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast so quick toggles replace the text instead of stacking toasts.
     */
    private Toast toast = null;

    /**
     * Colour for enabled controls and active mode icons; applyToolbarColors replaces this default
     * with the toolbar theme's text colour or an applied swatch colour.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Colour for inactive mode icons, derived from the theme's secondary text colour, falling back
     * to activeColor when the theme attribute is missing.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * True between the player connection's connect and disconnect callbacks, and reset in onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop, so onStart does not bind twice while a connection
     * is still on its way.
     */
    private boolean serviceBinding = false;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Toggled on every blink tick; the tick reads it before flipping it.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity; info-task results post their dialog
     * changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connects the activity to AudioService; after the connection the two sides share one playlist
     * when they hold the same list.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            // The binder must be a LocalBinder whose serviceRef yields the AudioService; a
            // different binder type fails the cast.
            audioService = (AudioService) ((LocalBinder) rawBinder).serviceRef.get();
            serviceBound = true;

            // Runs now that audioService is set, so the seek bar, times and play/pause buttons
            // reflect what the service is already doing.
            updatePlaybackUi();

            // Start blinking if the player is paused
            if (audioService.getState() == AudioService.State.Paused)
            {
                startBlinking();
            }

            // Hand our playlist to the service, or adopt the service's if it's the same list
            if (playlist != null && audioService != null)
            {
                // A service with no playlist, or an empty one, is handed this activity's list with
                // offset 0 and auto-resume off.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // When both hold the same list, the service's instance is adopted so the
                    // current index and player state seen here are the service's own, and the
                    // adapter is pointed at it.
                    playlist = servicePlaylist;
                    audioService.startOffset = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null)
                    {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // Only reached when the activity already has a playlist, so a pending restore with
                // no list waits for refreshList.
                if (restorePending)
                {
                    playTrack(0);
                    restorePending = false;
                }
            }

            // Mode icons read the stored modes, which may now differ from what the service was
            // using.
            refreshModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // audioService is left as it was; only the flag records the lost connection.
            serviceBound = false;
        }
    };

    /**
     * Connects to AudioCacheService; once connected, the cache data file is requested and a
     * cache-state pass runs over the rows.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            cacheService = (AudioCacheService) ((LocalBinder) rawBinder).serviceRef.get();
            cacheServiceBound = true;
            // The cache data file is named after this activity; syncCacheStates must come after
            // the assignment above, because the pass reads cacheService and does nothing without
            // it.
            cacheService.requestLoad("Audio348354_cache.dat");
            syncCacheStates();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // Clears cacheManager together with the flag, while cacheService itself keeps its last
            // value.
            cacheManager = null;
        }
    };

    /**
     * Each tick flips the current-time label: blinkVisible starts false, so the first tick hides
     * the label and sets the flag true, the second shows it, and so on. Ticks do nothing until a
     * time label has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer
    (
        new Runnable()
        {
            @Override
            public void run()
            {
                if (timeCurrentView != null)
                {
                    if (blinkVisible)
                    {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    /**
     * Updates the seek bar and current-time label from the service and reposts itself every 1000
     * ms only while the service reports playing; once playback pauses or stops the chain ends and
     * updatePlaybackUi must start it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 still goes to setProgress, while the label shows "0:00"
                    // instead of a formatted -1.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(DurationFormat.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Parent navigation is allowed only when the shared resolver finds the "material" parent
     * reachable.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Class names of possible parent activities come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Uses the activity title string as the analytics title.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio348354_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Uses audio_main as the layout; the music controls are inflated into its stub in onCreate.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Sets up the controls and list, restores the saved dialog and refresh state, then gets a
     * playlist in one of three ways: build it now from the track arrays, ask the manager to load
     * the saved file, or wait for a load or expansion the manager is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio348354_activity_title);

        // Inflate music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The inflated id is -1, so the inflated layout keeps the ids it declares instead of
            // taking one from the stub; a null result hides the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View result = stub.inflate();
            if (result == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Set play/pause buttons
        if (playButton == null)
        {
            // Play and pause are looked up only when not already cached, and both click paths go
            // to onClick.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Handle prev and next track buttons
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // use a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed-size RecyclerView skips relayout when adapter contents change, because row
        // changes cannot alter the list's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app index is looked up once and kept across later onCreate calls on this instance.
        if (appIndex == -1)
        {
            appIndex = AppInfo.getAppIndex(this);
        }

        boolean showInfo = false;
        if (savedInstanceState != null)
        {
            // Restored keys must match the names written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending fetch counts as showing track info, which later drops the
            // playlist file's allowed age to zero.
            if (trackInfoItem != null)
            {
                showInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Puts the restored status text straight into the title view so the text shows
                // before the service connects.
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A restore never starts playback on its own; only a code path that sets restorePending
        // true makes the connection or refreshList play track 0.
        restorePending = false;

        // Check if already expanded
        if (!Audio348354_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Whether the track arrays describe an expandable list decides between a manager load
            // and an in-place build.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio348354_track_types, R.array.Audio348354_track_files);
            if (playlistExpandable)
            {
                // Is expandable, does not appear to be expanded, see
                // if a file exists with the user-saved playlist.

                // Start options button to start progress bar when it becomes ready.
                needRefreshAction = true;

                // The load intent passes this as MAX_AGE_MILLISECS. While track info is shown or
                // being fetched, use a max age of zero
                long maxDifference = DateUtils.DAY_IN_MILLIS;
                // A day is the normal allowed age of the saved file; with track info showing or
                // being fetched it drops to 0, for example 86400000 ms becomes 0.
                if (showingTrackInfo || showInfo)
                {
                    maxDifference = 0L;
                }

                loadPlaylistFromFile(maxDifference);
            }
            else
            {
                // Playlist isn't expandable, so generate it here
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The save name and owner class tie this list to the same file identity that
                // expandPlaylist uses.
                expander.saveName = "Audio348354/playlist_822030_245788_348354";
                Playlist.PlaylistExpander filled = expander
                    .addTracks(this, R.array.Audio348354_track_files, R.array.Audio348354_track_titles,
                        R.array.Audio348354_track_descriptions, R.array.Audio348354_track_types);
                // Shuffle and repeat come from the stored preferences, not from any earlier list.
                filled.updateMode = Playlist.UpdateMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                // Runs before the player service has connected, so its restore branch does nothing
                // here; the connection callback hands this list to the service.
                refreshList();
            }
        }
        else
        {
            // Set playlist expandable based on bundle (don't automatically expand it)
            if (savedInstanceState == null)
            {
                // With no bundle there are no restored flags, so expandability and the refresh
                // action are worked out again; with a bundle the restored values stand.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio348354_track_types, R.array.Audio348354_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show progress while the playlist manager is expanding
            if (Audio348354_PlaylistManager.isExpanding(this))
            {
                // If the options menu is not built yet, this only sets startProgressWhenReady.
                startRefreshing();
            }
        }

        // Volume keys control music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The banner ad goes into contentAdLayout; onDelayedAdLoad repeats this for a deferred
        // load.
        AdHelper.loadBannerAd(this, container);

        // The rotation is read when the window service returns a display.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Update colors
        applyToolbarColors(-1);
    }

    /**
     * An appliedColor of -1 means no colour was applied, so the active colour comes from the
     * toolbar theme's text colour. Because opaque white is also -1 as an int, an applied white
     * takes the theme path too. Transport buttons, title and both times get activeColor, while the
     * shuffle and repeat indicators start in inactiveColor until updateShuffleIcon and
     * updateRepeatIcon recolour them for their mode.
     */
    private void applyToolbarColors(int appliedColor)
    {
        boolean changed = appliedColor != -1;
        if (!changed)
        {
            int resId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else
        {
            activeColor = appliedColor;
        }
        // inactiveColor starts equal to activeColor and is replaced only when the toolbar theme
        // attribute resolves.
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * A swatch of -1 leaves the controls' background alone; the text and icon colours are
     * reapplied in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int appliedColor)
    {
        if (swatchColor != -1)
        {
            backgroundColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(backgroundColor);
            }
        }

        // Apply text colors if color changed.
        applyToolbarColors(appliedColor);
    }

    private static String getEventName()
    {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Overridden with an empty body, so no superclass behaviour runs on this hint.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Binds the player and the cache service under the same guard, registers each receiver once,
     * and refreshes the controls. The bind intent carries the START action with player type 0, the
     * same value onClick sends with play.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Refreshed on every start, so a preference change made elsewhere applies when the screen
        // comes back.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.tortalio.ofisialsongasiangames2018.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.tortalio.ofisialsongasiangames2018.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service binds only when the player is neither bound nor binding; if the
            // player is still bound from earlier, the cache binding is not renewed here.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Init broadcast filters and receiver
            IntentFilter filter = new IntentFilter("com.tortalio.ofisialsongasiangames2018.broadcast.STATE_CHANGED");
            // STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR
            // all reach AudioServiceReceiver, which drops each one unless the service is playing
            // this list.
            filter.addAction("com.tortalio.ofisialsongasiangames2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.tortalio.ofisialsongasiangames2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.tortalio.ofisialsongasiangames2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.tortalio.ofisialsongasiangames2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            //Create filter for receiving broadcast messages
            IntentFilter filter = new IntentFilter("com.tortalio.ofisialsongasiangames2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.tortalio.ofisialsongasiangames2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // Init broadcast filters and receiver
            IntentFilter filter = new IntentFilter("com.tortalio.ofisialsongasiangames2018.Audio348354.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.tortalio.ofisialsongasiangames2018.Audio348354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.tortalio.ofisialsongasiangames2018.Audio348354.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.tortalio.ofisialsongasiangames2018.Audio348354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.tortalio.ofisialsongasiangames2018.Audio348354.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The player connection usually has not completed yet, so this normally disables the seek
        // bar; onServiceConnected runs it again once the service is set.
        updatePlaybackUi();
    }

    /**
     * Only expandable lists refresh on restart: an EXPANDED status expands again, a SAVED status
     * reloads the file with a one-day allowed age, and other statuses leave the list alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio348354_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // Expand again to get the latest list
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the top row, player state and current index before the activity can be stopped or
        // killed.
        savePosition();
        retaining = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Load the content ad
        LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Same banner load as onCreate, for ads whose load was deferred.
        AdHelper.loadBannerAd(this, container);
    }

    /**
     * Saves the list file, stops the cache pass, unbinds both services, unregisters the receivers,
     * and drops cached views so the next start looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skips the save while the manager is saving or expanding; a save in that window would
        // start another manager job while one is still running.
        if (playlistExpandable && !Audio348354_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }

        if (cacheSyncTask != null)
        {
            // cancel(true) interrupts the background pass, and onPostExecute checks isCancelled so
            // a cancelled pass does not redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that has not connected yet, or whose service has disconnected, is released too.
        if (serviceBound || serviceBinding)
        {
            // serviceBinding stays true until a later line in onStop, so a bind that never
            // connected is also released here.
            unbindService(playerConnection);
            serviceBound = false;
        }
        if (cacheServiceBound || serviceBinding)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        serviceBinding = false;

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping trackTitleView makes updatePlaybackUi write the now-playing text again after
        // restart; seekBar is looked up again the same way.
        trackTitleView = null;
        seekBar = null;

        // The next start's player connection blinks the time again if playback is still paused.
        stopBlinking();

        // Removes the spinner and clears the deferred-start flag.
        stopRefreshing();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancels a running info fetch so its result does not try to open a dialog on a destroyed
        // activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change; onPause clears it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back. The scroll offset is taken from the live dialog only
     * while it is showing; otherwise the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Reading the scroll from the view here keeps the position the user reached; otherwise the
        // last stored trackInfoScrollY would be used.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // All state comes back in onCreate, so nothing more is restored here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The manager gets a playlist with only save name, update mode, modes and owner set. The track data
     * travels as resource-array ids in the intent, and the result is saved to
     * Audio348354_playlist.json after expanding.
     */
    private void expandPlaylist()
    {
        // The EXPAND intent uses the application context, so the manager is not tied to this
        // activity instance.
        Intent intent = new Intent("com.tortalio.ofisialsongasiangames2018.Audio348354.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio348354_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.saveName = "Audio348354/playlist_822030_245788_348354";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The shell goes into the manager's static slot before the service starts;
        // PLAYLIST_EXPANDED handling later reads the result back from the same slot through
        // getCurrentPlaylist.
        Audio348354_PlaylistManager.setCurrentPlaylist(expander.build());
        // Resource-array ids travel in the intent instead of the strings themselves; the save flag
        // makes the manager write the expanded list to the same file name that load and save use.
        intent.putExtra("com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio348354_track_files);
        intent.putExtra("com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio348354_track_titles);
        intent.putExtra("com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio348354_track_descriptions);
        intent.putExtra("com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio348354_track_types);
        intent.putExtra("com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.FILENAME", "Audio348354_playlist.json");
        intent.putExtra("com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start progress indicator in options menu
        startRefreshing();
    }

    /**
     * Creates the adapter on first use, otherwise points it at the current playlist; then scrolls
     * to the row savePosition stored and, if a restore is pending, starts track 0 when the player
     * is idle or paused on another list.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // Check if adapter exists. If not, create it; if it does, call refresh
        if (recyclerView.getAdapter() == null)
        {
            // Specify an adapter
            recyclerView.setAdapter
                (
                    new PlaylistAdapter
                        (
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio348354
                        )
                );
        }
        else
        {
            // Updating the existing adapter keeps its scroll state and listeners instead of
            // replacing it.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Get saved list position and scroll to it
        SharedPreferences settings = getPreferences(0);
        // The row index comes from the activity's own preferences (getPreferences), not from the
        // shared file getPrefs returns; a missing key scrolls to row 0.
        if (settings != null)
        {
            int topRow = settings.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(topRow);
            }
        }

        if (restorePending && playlist != null && audioService != null)
        {
            // If the player is stopped, or paused on a different playlist, play the first item
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // A player paused on this same list is left alone so its position survives; a player
            // that is stopped, or paused on another list, is switched to track 0.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
            {
                playTrack(0);
            }
            restorePending = false;
        }
    }

    /**
     * Negative positions are ignored, which covers RecyclerView's NO_POSITION (-1) for rows that
     * are no longer bound.
     */
    @Override
    public final void onTrackClick(int which)
    {
        if (which < 0)
        {
            return;
        }

        // Set current track index
        playTrack(which);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index first and then, if the adapter has the row and the
     * service is known, hands the list to the service and sends a play intent with TRACK_INDEX.
     * With no service the index alone changes; when unbound it also binds again using the play
     * intent.
     */
    private void playTrack(int which)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(which);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(which) : null);
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.tortalio.ofisialsongasiangames2018.extra.TRACK_INDEX", which);
            startService(playIntent);
            // Clearing the cached title view makes the next updatePlaybackUi rewrite the status
            // text for the new track.
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                // Binding with the play intent means the connection callback later refreshes the
                // UI and shares the playlist.
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // Already bound, so the controls are refreshed now instead of waiting for a
                // connection.
                updatePlaybackUi();
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from the per-activity
     * preferences that hold list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.tortalio.ofisialsongasiangames2018.AudioActivity", 0);
    }

    /**
     * Applies the mode to the service, the local playlist and the icon, then commits it under
     * REPEAT_MODE. commit writes synchronously, so getRepeatMode reads the new value immediately.
     * A null or empty toastText shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        // Show toast
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Shuffles the local list and, through the service, the list being played, then stores the
     * mode under PLAYLIST_MODE. Choosing SEQUENTIAL only changes the mode field; neither list is
     * reshuffled or reordered here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Update backing playlist
        Playlist backingList = null;
        // backingList may be the very instance held in playlist when the service's list was
        // adopted on connect.
        if (audioService != null)
        {
            backingList = audioService.getPlaylist();
        }

        if (backingList != null)
        {
            backingList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Only shuffle if adapter list isn't a shuffled version of the backing list
                boolean shuffleBacking = (playlist != null ? !backingList.hasSameOrder(playlist) : true);
                // When both are one instance, the local shuffle above already reordered it,
                // hasSameOrder is true and the list is not shuffled a second time; a separate
                // instance in the original order gets its own shuffle.
                if (shuffleBacking)
                {
                    backingList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        // Show toast
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. The stored text must be a RepeatMode constant name,
     * because valueOf throws IllegalArgumentException for any other string. The playlist and
     * service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf
                (
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
                );
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; as with repeat, the stored name must be a
     * ShuffleMode constant or valueOf throws.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf
                (
                    prefs.getString("PLAYLIST_MODE", (Playlist.ShuffleMode.SEQUENTIAL.name()))
                );
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row plus the player state and current index. A result of -1,
     * as with an empty list or a row taller than the screen, is saved as row 0.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int topRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topRow == -1)
            {
                topRow = 0;
            }

            SharedPreferences settings = getPreferences(0);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", topRow);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }

    }

    /**
     * Inflates the options menu; share is always an action-bar icon when enabled, and the refresh
     * item stays only for lists that need it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // Save item so we can show refresh progress
            refreshItem = menu.findItem(R.id.refresh);

            // If refresh was started before the menu was ready, start the progress indicator now
            if (startProgressWhenReady)
            {
                // Here the deferred spinner request from startRefreshing is honoured now that
                // refreshItem exists.
                startRefreshing();
            }
        }
        else
        {
            // No expandable list, so no refresh action
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set proper menu item checked
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Any mode other than SEQUENTIAL ticks the shuffle-on entry.
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
                shuffleItem = shuffleMenu.findItem(checkItemId);
                if (shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkItemId = R.id.repeat_mode_off;
                // A mode outside the three cases keeps the repeat-off entry ticked.
                switch (repeatMode)
                {
                    case OFF:
                        checkItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;
                }
                repeatItem = repeatMenu.findItem(checkItemId);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true when a case set handled, otherwise the superclass's result. The shuffle cases
     * leave handled false, so the superclass is still asked after the mode changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
                // Save the current list position before refreshing
                savePosition();

                // The position is saved first, so refreshList can scroll back to the same row
                // after the expanded list arrives.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                // Always shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:

                // Get name of current song
                String songName = "";
                // Share text is built from the now-playing text and web url when the service has a
                // prepared track, otherwise from the current playlist item, and falls back to the
                // app name.
                String title;

                // A now-playing text equal to the no_track string counts as no title; for example,
                // with title "Song" the text becomes listening_to formatted with "Song", then a
                // space and the item's url when it has a web url.
                if (audioService != null && audioService.isPrepared())
                {
                    title = audioService.getNowPlayingText();
                    if
                        (
                            title != null &&
                                title.length() > 0 &&
                                !title.equals(getString(R.string.no_track))
                        )
                    {
                        songName = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUrl())
                    {
                        if (songName.length() > 0)
                        {
                            songName += " ";
                        }

                        songName += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // describeItem already wraps a non-empty result in listening_to, so it is not
                    // wrapped again here.
                    songName = describeItem(playlist.getCurrentItem());
                }
                if (songName.length() == 0)
                {
                    // Failed to get current track name, so put app name in it
                    title = AppInfo.getAppName(this, appIndex);
                    // Reached when both sources give an empty string, so a share always has some
                    // text.
                    songName = getString(R.string.listening_to, title);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, songName);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    // Stops the player whatever list it is playing.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * True when the service holds a list that isSameAs this one, whatever its state: playing,
     * paused or stopped all count. Most transport and broadcast handling is gated on this.
     */
    private boolean isPlayingThisPlaylist()
    {
        return
            audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected switches on the group and reads the position back from the item id.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // Track info (group 6) is offered only when the row has an item.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a device with telephony; setRingtone refuses the same case
            // again.
            if (ringtoneEnabled && isPhone())
            {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }

            // The cache and playback actions, each where its handler in onContextItemSelected acts.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
            {
                // Download-and-play (11) and download (12) are offered only for cacheable items
                // that are not live streams, the same test their handlers repeat.
                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_play);
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            }
            if (audioItem != null && cacheService != null && cacheService.getStatus(audioItem.url) == CacheItem.CacheStatus.DOWNLOADING)
            {
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            }
            // Only the player's current row on this list counts as current. A current paused row
            // offers resume; a current playing row offers pause; every other row offers play.
            boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
            if (current && audioService.isPaused())
            {
                menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
            }
            else if (!(current && audioService.isPlaying()))
            {
                menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
            }
            else
            {
                menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
            }
            // Stop and restart appear only for the current row while the player is not stopped.
            if (current && !audioService.isStopped())
            {
                menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
            }
            if (audioItem != null && cacheService != null && cacheService.isSaved(audioItem.url))
            {
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * The item id is the row position; -1 goes to the superclass. Every known group returns true,
     * even when its action could not run.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position != -1)
        {
            // Set ringtone, notification and alarm sound
            AudioItem theItem;
            Intent shareIntent;
            switch (item.getGroupId())
            {
                case 1:
                    // Write-settings access is checked first; without it the user is sent to the
                    // system screen, and onActivityResult resumes with the storage step.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setWithStoragePermission(1, position);
                        }
                        else
                        {
                            setWithSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setWithStoragePermission(2, position);
                        }
                        else
                        {
                            setWithSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setWithStoragePermission(3, position);
                        }
                        else
                        {
                            setWithSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    if (contextShareEnabled)
                    {
                        shareIntent = null;
                        if (playlist != null)
                        {
                            theItem = playlist.getItem(position);
                            if (theItem != null)
                            {
                                // An item with no title and no url gives an empty string, so the
                                // app name is used instead.
                                String songName = describeItem(theItem);

                                if (songName.length() == 0)
                                {
                                    // Failed to get current track name, so put app name in it
                                    String appName = AppInfo.getAppName(this, appIndex);
                                    songName = getString(R.string.listening_to, appName);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, songName);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null)
                    {
                        theItem = playlist.getItem(position);
                        if (theItem != null)
                        {
                            // Show track information dialog
                            theItem.source.isLive();

                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads trackInfoItem to start the fetch.
                            trackInfoItem = theItem;

                            showDialog(3);
                        }
                    }
                    break;

                case 11:

                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive())
                        {
                            if (cacheService != null)
                            {
                                // Passes true as the last argument here and false for the plain
                                // download, matching the AUTOPLAY extra the service intent
                                // carries.
                                cacheService.download(selectedItem.url, false, true);
                            }
                            else
                            {
                                // Start service
                                Intent startIntent = new Intent("com.tortalio.ofisialsongasiangames2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.tortalio.ofisialsongasiangames2018.extra.FROM_URI", selectedItem.url);
                                startIntent.putExtra("com.tortalio.ofisialsongasiangames2018.extra.AUTOPLAY", true);
                                startService(startIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:

                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(selectedItem.url, false, false);
                            }
                            else
                            {
                                // Start service
                                Intent startIntent = new Intent("com.tortalio.ofisialsongasiangames2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.tortalio.ofisialsongasiangames2018.extra.FROM_URI", selectedItem.url);
                                startIntent.putExtra("com.tortalio.ofisialsongasiangames2018.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }
                        }
                    }
                    break;

                case 13:

                    // Cancel downloading of the track
                    if (playlist != null && cacheService != null)
                    {
                        // Cancelling needs the bound service; there is no intent fallback for it.
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            cacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    break;

                case 14:
                case 15:

                    // Play the selected track
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:

                    // Pause the current track
                    if (audioService != null && playlist != null)
                    {
                        // A pause request for a row that is not the current track on this list
                        // does nothing.
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position))
                        {
                            audioService.startOffset = 0;
                            audioService.setAutoResume(false);

                            // Auto-resume is turned off before pausing, and the pause itself goes
                            // to the service as an intent.
                            Intent pauseIntent = new Intent
                                (
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                                );
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:

                    // Stop the current track
                    if (audioService != null && playlist != null)
                    {
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position))
                        {
                            audioService.startOffset = 0;
                            audioService.setAutoResume(false);

                            // Stop uses the same current-row test as pause.
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18:

                    // Restart the track from the beginning
                    if (audioService != null && playlist != null)
                    {
                        // The current row seeks to 0 and its stored cache progress is reset; any
                        // other row only has its stored progress reset, which needs the cache
                        // service. Rows are redrawn only when something was reset.
                        boolean restart = false;
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position))
                        {
                            audioService.startOffset = 0;
                            audioService.setAutoResume(false);

                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                // The progress is keyed by getItemKey, not by the url used for
                                // downloads.
                                cacheService.setProgress(playlist.getItemKey(position), 0);
                            }
                            restart = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getItemKey(position), 0);
                                restart = true;
                            }
                        }
                        if (restart)
                        {
                            // Refresh to show that position state is gone
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:

                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            // Delete the downloaded file
                            if (cacheService != null)
                            {
                                // Without a bound cache service, deletion goes through a DELETE
                                // intent that starts the service.
                                cacheService.deleteCachedFile(selectedItem.url);
                            }
                            else
                            {
                                // Start service
                                Intent startIntent = new Intent("com.tortalio.ofisialsongasiangames2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.tortalio.ofisialsongasiangames2018.extra.FROM_URI", selectedItem.url);
                                startService(startIntent);
                            }
                        }
                    }
                    break;

                default:

                    // Not one of ours
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Starts a new pass of the cache sync task over the rows.
     */
    private void syncCacheStates()
    {
        // Cancelling the old pass before starting a new one keeps at most one pass writing cache
        // statuses.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new PlaylistCacheSyncTask();
        // The task reads the activity's playlist, services and isCached through this reference
        // from its worker thread.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Stores the pending action, then either asks for the storage permission (with a rationale
     * dialog when Android says one should be shown) or, if it is already granted, sets the sound
     * at once. The request code is the type itself, 1 to 3, which onRequestPermissionsResult maps
     * back.
     */
    private void setWithStoragePermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog
                (
                    getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Here the request code is pendingType, which still equals
                                        // type because the same call just stored it.
                                        ActivityCompat.requestPermissions
                                        (
                                            Audio348354.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingType
                                        );
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
                    );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else
        {
            // Permission already granted
            switch (type)
            {
                // Types map to ringtone kinds: 1 stays 1, 2 stays 2, and 3 becomes 4, the only
                // values getTypeLabel accepts.
                case 1:
                    setRingtone(pendingIndex, 1);
                    break;

                case 2:
                    setRingtone(pendingIndex, 2);
                    break;

                case 3:
                    setRingtone(pendingIndex, 4);
                    break;
            }

            // Cleared only on the granted path; the request paths keep the pending values until
            // the result callback clears them.
            pendingType = -1;
            pendingIndex = -1;
        }
    }


    /**
     * OK and Cancel share one listener, which tells them apart by the button id; a back-press or
     * outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Request codes 1 to 3 are the pending types; a grant calls setRingtone with the translated
     * kind (3 becomes 4). The pending values are cleared after every result, granted or not,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        // pendingIndex still holds the row because nothing clears it between the
                        // request and this callback.
                        setRingtone(pendingIndex, 1);
                    }
                    break;
                }

            case 2:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setRingtone(pendingIndex, 2);
                    }
                    break;
                }

            case 3:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setRingtone(pendingIndex, 4);
                    }
                    break;
                }
            default:
                {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Asks the user to open the system screen for changing system settings. Confirming starts it
     * with request code 50; declining or cancelling clears the pending action.
     */
    private void setWithSettingsPermission(final int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        showPermissionDialog
        (
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case Dialog.BUTTON_POSITIVE:
                            Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri points the settings screen at this app's own entry.
                            i.setData(Uri.parse("package:com.tortalio.ofisialsongasiangames2018"));
                            startActivityForResult(i, 50);
                            break;

                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            }
        );
    }

    /**
     * Before Android M apps got this access at install time, so the runtime check only applies
     * from M onward.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
            Settings.System.canWrite(this) :
            true;
    }

    /**
     * Clears the fetch state at once, then on the handler thread closes the progress dialog, fills
     * the info fields, resets the scroll and opens the info dialog (id 2).
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            // Posting keeps the dialog calls on the handler's thread no matter which thread
            // delivered the result.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    applyTrackMetadata(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The result of this check is not used.
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Null or the empty sentinel gives only the item title and an empty stream section. Otherwise
     * the title gets the stream's song title on a second paragraph, and the stream section lists
     * status, current and unique listeners, peak, maximum and bitrate, one per line. Artist, album
     * and year are always cleared, so those sections are hidden.
     */
    private void applyTrackMetadata(AudioItem item, TrackMetadata metadata)
    {
        if (metadata == null || metadata == TrackMetadata.empty())
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else
        {
            String newLine = System.getProperty("line.separator");
            // For example, item "Radio" with song "Tune" gives "Radio", an empty line, then
            // "Tune".
            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // Any non-zero status counts as online.
            trackInfoShoutcast =
                getString(metadata.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null uri different from lastBadHtml; a null uri gives false, which sends a
     * live item straight to empty metadata.
     */
    private boolean isNewBadHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound and a file exists at the path it gives for the
     * uri; an empty or null uri gives false.
     */
    private boolean isCached(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Managed dialogs: Android calls this once per id until removeDialog, and onPrepareDialog
     * before every show. Id 2 is the info view, id 3 the indeterminate progress shown while info
     * is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                // trackInfoView is inflated once per dialog instance and reused by each
                // onPrepareDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                    .setView(trackInfoView)
                    .setPositiveButton
                    (
                        android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener
                    (
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
                break;
            case 3:
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next showDialog(3) builds a fresh one and onPrepareDialog starts a new
                // fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For id 2, copies the saved info fields into the dialog, showing each section only when its
     * text is non-empty. For id 3, starts the right fetch for trackInfoItem. Because Android
     * re-shows managed dialogs after recreation, a restored progress dialog starts its fetch again
     * here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        final AudioItem item;
        switch (id)
        {
            case 2:
                // The dialog is filled only while showingTrackInfo is true; otherwise it keeps
                // whatever it showed last.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // An empty title shows the track_has_no_title string instead of a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleView.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section is a heading, a divider line and a text view; all three show or
                    // hide together.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the description text has been
                            // laid out and the scroll range is known.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post
                                (
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null)
                        {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Non-null only when a fetch was requested and not yet delivered or cancelled.
                item = trackInfoItem;
                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        // A live stream whose url matches lastBadHtml skips the metadata request
                        // and shows empty metadata instead.
                        if (isNewBadHtml(item.url))
                        {
                            trackInfoItem = item;
                            MetadataTask.Listener callback = new MetadataTask.Listener()
                            {
                                @Override
                                public void onMetadata(TrackMetadata metadata)
                                {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            // The task is kept in infoTask so the progress dialog's cancel and
                            // onDestroy can stop it.
                            MetadataTask metadataTask = new MetadataTask(callback);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.url});
                        }
                        else
                        {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = item;
                        // The fetched TrackInfo itself is not read; every non-live result is shown
                        // as the item's own title and description with empty metadata.
                        TrackInfoListener callback = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                showTrackInfo(item, TrackMetadata.empty());
                            }
                        };
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try
                            {
                                // Asset paths are relative to the playlist's folder when it has
                                // one; for example url "a.mp3" in folder "music" opens
                                // "music/a.mp3".
                                String filename = item.url;
                                if
                                (
                                    playlist.folder != null &&
                                    !"".equals(playlist.folder)
                                )
                                {
                                    filename = playlist.folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                // A missing asset clears the fetch state and, through the handler,
                                // closes the progress dialog and shows the info dialog with what
                                // the item already has.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                        }
                    }
                }
                else
                {
                    // With no item to fetch, the progress dialog is removed on the next handler
                    // turn rather than inside the prepare call.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Request code 50 returns from the write-settings screen. If access is now granted, the
     * pending action continues to the storage step; otherwise it is cleared. Every result is also
     * passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Permission granted
                if (pendingType != -1 && pendingIndex != -1)
                {
                    // Both pending values must still be set; a cleared pair means the action was
                    // cancelled in the meantime.
                    setWithStoragePermission(pendingType, pendingIndex);
                }
            }
            else
            {
                // Permission not granted
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony service counts as a phone, so the ringtone entry still shows; only a
     * known PHONE_TYPE_NONE excludes it.
     */
    private boolean isPhone()
    {
        TelephonyManager manager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * ringtoneType is 1 ringtone, 2 notification or 4 alarm. Each failure shows a toast: no
     * mounted external storage, no playlist, a bad row, a live stream, or ringtone type 1 on a
     * device without telephony. Otherwise SetRingtoneService gets the item, folder and type.
     */
    private void setRingtone(int index, int ringtoneType)
    {
        // Check if external storage is available
        String state = Environment.getExternalStorageState();
        // Only a fully mounted external storage state passes; read-only or unmounted states give
        // the no-storage toast.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null)
                {
                    if (audioItem.source.isLive())
                    {
                        Toast.makeText
                            (
                                this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG
                            ).show();
                    }
                    else
                    {
                        if (!isPhone() && ringtoneType == 1)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent startIntent = new Intent(this, SetRingtoneService.class);
                            startIntent.putExtra("com.tortalio.ofisialsongasiangames2018.SetRingtoneService.AUDIO_ITEM", audioItem);
                            // The folder goes along so the service can resolve asset paths the
                            // same way onPrepareDialog does.
                            startIntent.putExtra("com.tortalio.ofisialsongasiangames2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            startIntent.putExtra("com.tortalio.ofisialsongasiangames2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(startIntent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only 1, 2 and 4; any other value throws, which is why callers translate menu group 3
     * to 4 before calling setRingtone.
     */
    private String getTypeLabel(int ringtoneType)
    {
        String typeLabel;
        switch (ringtoneType)
        {
            case 1:
                typeLabel = getString(R.string.ringtone);
                break;

            case 2:
                typeLabel = getString(R.string.notification_sound);
                break;

            case 4:
                typeLabel = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeLabel;
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are present, for example "Song
     * (Band, Live)" when there is no year. Items without a title fall back to their uri. A
     * non-empty result is wrapped in the listening_to string; an empty one is returned as it is.
     */
    private String describeItem(AudioItem audioItem)
    {
        // An item with a title gives the built text, with a space and the url after it when the
        // item has a web url; an untitled item gives its url alone, without the web-url test; a
        // null item gives "".
        String songName = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear)
                {
                    title += " (";
                    if (haveArtist)
                    {
                        title += artist;
                        if (haveAlbum)
                        {
                            // Show artist and album
                            title += ", " + album;
                            if (haveYear)
                            {
                                // Show artist, album and year
                                title += ", " + year;
                            }
                        }
                        else if (haveYear)
                        {
                            // Show artist and year
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        // Show album
                        title += album;
                        if (haveYear)
                        {
                            // Show album and year
                            title += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        // Show year
                        title += year;
                    }
                    title += ")";
                }

                songName = title;
                if (audioItem.hasWebUrl())
                {
                    if (songName.length() > 0)
                    {
                        songName += " ";
                    }

                    songName += audioItem.url;
                }
            }
            else
            {
                String sourceUrl = audioItem.url;
                if (sourceUrl != null && sourceUrl.length() > 0)
                {
                    songName = audioItem.url;
                }
            }
        }

        // Only a non-empty result is wrapped, so callers can test for length 0 and fall back to
        // the app name.
        if (songName.length() > 0)
        {
            songName = getString(R.string.listening_to, songName);
        }
        return songName;
    }

    /**
     * Routes the transport and mode buttons. Play, pause and stop need a known service; prev and
     * next go to the service only when it holds this list, and otherwise move the local index
     * without playing; shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            switch (id)
            {
                case R.id.play:

                    if (audioService != null)
                    {
                        // Play always hands this list to the service first, so pressing play while
                        // another list is loaded switches the player to this one; unlike
                        // playTrack, auto-resume is left as it was.
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                        Intent playIntent = new Intent
                            (
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass()
                            );
                        // With no playlist the index sent is 0.
                        playIntent.putExtra
                            (
                                "com.tortalio.ofisialsongasiangames2018.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0
                            );
                        // Player type 0, the same value the bind intent in onStart carries.
                        playIntent.putExtra
                            (
                                "com.tortalio.ofisialsongasiangames2018.extra.PLAYER_TYPE",
                                0
                            );
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:

                    if (audioService != null)
                    {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:

                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent
                            (
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                            );
                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:

                    if (isPlayingThisPlaylist())
                    {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else
                    {
                        // If player isn't running the playlist that's being viewed,
                        // move to the previous track, but don't start it
                        if (playlist != null)
                        {
                            // Redrawing all rows shows the moved current-track highlight without
                            // any playback.
                            playlist.moveToPrevious();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:

                    if (isPlayingThisPlaylist())
                    {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else
                    {
                        // If player isn't running the playlist that's being viewed,
                        // advance to the next track, but don't start it
                        if (playlist != null)
                        {
                            // Uses the MANUAL advance mode, the user-initiated kind, for the local
                            // step.
                            playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:

                    // Any mode other than SEQUENTIAL counts as on, so the button turns it off.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:

                    // The toast names the mode being switched to, not the one being left.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode
                                (
                                    Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song)
                                );
                            break;

                        case ONE_TRACK:
                            setRepeatMode
                                (
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs)
                                );
                            break;

                        case ALL_TRACKS:
                            setRepeatMode
                                (
                                    Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off)
                                );
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Replaces the refresh item's action view with a spinner; if the menu is not built yet, sets
     * the deferred flag that onCreateOptionsMenu honours.
     */
    private void startRefreshing()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        }
        else
        {
            // Delay starting until menu is prepared
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the action view restores the plain refresh icon, and the deferred flag is dropped
     * so a later menu build does not start a spinner.
     */
    private void stopRefreshing()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar afresh, disables it when there is no service or the service plays
     * another list, and otherwise sets max, progress, both times, the status text and the drag
     * listener. It starts the once-per-second updater while playing and finally picks play or
     * pause.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // An early return here also skips the play/pause update, so those buttons keep their
            // previous visibility.
            if (audioService == null || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
                return;
            }

            seekBar.setEnabled(true);

            // If the backing playlist has a track; set up UI
            if (audioService.isPrepared())
            {
                // The duration in the service's units sets the bar's range, and progress and drags
                // use the same units.
                seekBar.setMax(audioService.getDuration());

                // The status text is written only when the title view is not cached, which
                // playTrack and onStop force by clearing it.
                if (trackTitleView == null)
                {
                    setStatusText(audioService.getNowPlayingText());
                }
                int progress = audioService.getCurrentPosition();
                if (progress != -1)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(DurationFormat.format(progress));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1)
                {
                    setTimeTotal(DurationFormat.format(duration));
                }
                else
                {
                    setTimeTotal("0:00");
                }

                // Each call while playing posts another update, which then reposts itself every
                // second.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                // Not playing anything; seek bar is at pos 0
                seekBar.setProgress(0);
            }

            // A new listener on each call replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        // Dragging seeks only when the service plays this list, but the time label
                        // follows the drag in every case.
                        if (isPlayingThisPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(DurationFormat.format(progress));
                    }
                }
            });

            // The argument is the service's playing state; setPlayPauseVisible also requires this
            // list to be the one playing.
            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    /**
     * Looks up the seek bar if needed, moves it to 0 and resets the current time to "0:00".
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Stops the timer and forces the label visible, so a stop during the hidden phase does not
     * leave the time hidden. Nothing happens until a time label has been looked up.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the stored modes, not the playlist's own fields.
     */
    private void refreshModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Carries the player's current track and state over to the given playlist and hands it to the service
    private void syncPlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new list; when the service has no list, the new
        // one is handed over with no index or state carried.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepareMerge();
                // The index and state are carried over only when the service's list differs from
                // the current one by matches; a list that matches keeps the new list's own index.
                if (!servicePlaylist.matches(playlist))
                {
                    // A service playing an unrelated list keeps it; the method returns without
                    // handing anything over.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item is the one actually
                    // playing; otherwise the playing item is looked up in the new list, first as
                    // the same item and then by url.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new list's index as
                    // loaded.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Player state is copied whenever the service has a list, even when the index was
                // kept.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the allowed age in milliseconds;
     * the outcome arrives as a LOADED or NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistFromFile(long milliSecsTilOld)
    {
        Intent loadIntent = new Intent("com.tortalio.ofisialsongasiangames2018.Audio348354.PlaylistManager.action.LOAD", null, this, Audio348354_PlaylistManager.class);
        loadIntent.putExtra("com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.FILENAME", "Audio348354_playlist.json");
        loadIntent.putExtra("com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.MAX_AGE_MILLISECS", milliSecsTilOld);
        startService(loadIntent);
    }

    /**
     * Publishes the current list in the manager's static slot and then sends SAVE for the shared
     * file name; the order matters because the slot is the only way the list is passed.
     */
    private void savePlaylistFile()
    {
        Intent saveIntent = new Intent("com.tortalio.ofisialsongasiangames2018.Audio348354.PlaylistManager.action.SAVE", null, this, Audio348354_PlaylistManager.class);
        saveIntent.putExtra("com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.FILENAME", "Audio348354_playlist.json");
        Audio348354_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void setPlayPauseVisible(boolean show)
    {
        // Pause shows only when the caller says playing and the service holds this list; exactly
        // one of the two buttons is visible afterwards.
        boolean playPause = (show && isPlayingThisPlaylist());
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any unknown mode reset the drawable and dim it; SHUFFLE keeps the current
     * drawable and only lights it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (playlistMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS uses the normal repeat drawable lit,
     * and OFF the same drawable dimmed.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter replaces this one, so the repeat-all icon ends up
                    // in activeColor.
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Ignores null or empty text; otherwise reuses one toast, creating it on first use.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The view is cached after the first successful lookup; a missing view makes the call do
     * nothing.
     */
    private void setTimeTotal(String time)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(time);
        }
    }

    /**
     * Same lazy lookup as setTimeTotal; the blink timer and stopBlinking act on the view cached
     * here.
     */
    private void setCurrentTime(String time)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    private void setStatusText(String text)
    {
        // Stored first so the text is kept for the bundle and the stopped-state checks even when
        // the view is missing.
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED replace the activity's list,
     * apply the stored modes and share the list with the service; NOT_LOADED falls back to
     * expanding; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // keepProgress is decided against the old list before it is replaced, so a service
            // playing the old list still gets the new one.
            if ("com.tortalio.ofisialsongasiangames2018.Audio348354.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Replace activity playlist with saved one
                boolean keepProgress = false;

                // Hand the loaded playlist to the service only if it has none or is playing this list
                if (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    keepProgress = true;
                }

                // The stored modes are read before the list changes, and they override whatever
                // modes the file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio348354_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // Set loaded playlist to use saved modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist carries the player's position into the new list before the
                    // adapter shows it.
                    syncPlaylist(playlist);
                    refreshList();
                    refreshModeIcons();

                    // Saving right after loading writes the list back with the stored modes
                    // applied.
                    savePlaylistFile();

                    // Both tests were made when keepProgress was set, so audioService is non-null
                    // here.
                    if (keepProgress)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    // Update the buttons and seekbar
                    updatePlaybackUi();

                    // Start blinking if the player is paused
                    if (audioService != null &&
                        isPlayingThisPlaylist() && (audioService.getState() == AudioService.State.Paused))
                    {
                        // A paused player on this list resumes the blinking time that a fresh
                        // screen would not otherwise show.
                        startBlinking();
                    }
                }
            }
            else if ("com.tortalio.ofisialsongasiangames2018.Audio348354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A list that could not be loaded is rebuilt by expanding, which also shows the
                // spinner.
                expandPlaylist();
            }
            else if ("com.tortalio.ofisialsongasiangames2018.Audio348354.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Replace activity playlist with expanded one
                boolean keepProgress = false;

                // Hand the expanded playlist to the service only if it has none or is playing this list
                if (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    keepProgress = true;
                }

                // The same replacement as LOADED, except that no save is sent here; the expand
                // request already asked the manager to save afterwards.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio348354_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // Set loaded playlist to use saved modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshList();
                    refreshModeIcons();

                    if (keepProgress)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                // The spinner stops whether or not an expanded list was returned.
                stopRefreshing();
            }
            else if ("com.tortalio.ofisialsongasiangames2018.Audio348354.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // We don't need to do anything when the list is saved
            }
            else if ("com.tortalio.ofisialsongasiangames2018.Audio348354.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS must be a PlaylistStatus constant name, because valueOf throws for any
                // other string; a missing extra is ignored.
                String statusName = intent.getStringExtra("com.tortalio.ofisialsongasiangames2018.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        // Only an expansion error stops the spinner; load and save errors change
                        // nothing on screen.
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.tortalio.ofisialsongasiangames2018.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Ringtone was set
            }
            else if ("com.tortalio.ofisialsongasiangames2018.SetRingtoneService.ERROR".equals(action))
            {
                // Ringtone error
            }
        }
    }

    /**
     * Applies player broadcasts to the controls, ignoring every one while the service plays a
     * different list or none.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only if it's the list we're viewing
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.tortalio.ofisialsongasiangames2018.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must be an AudioService.State name, because valueOf throws for a
                // missing or unknown value.
                String stateName = intent.getStringExtra("com.tortalio.ofisialsongasiangames2018.extra.STATE");
                intent.getIntExtra("com.tortalio.ofisialsongasiangames2018.extra.PLAYER_TYPE", 0);
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the pause button, stops blinking and zeroes the bar and time
                    // for the new track.
                    case Preparing:
                        if (audioService != null)
                        {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);

                        // And disable blinking of time
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // updatePlaybackUi restarts the per-second updater, and blinking left over
                    // from a pause stops.
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);

                        // Always stop blinking on startup
                        stopBlinking();
                        break;

                    // Paused shows the play button and blinks the frozen time.
                    case Paused:
                        setPlayPauseVisible(false);

                        // Start time blinking
                        startBlinking();
                        break;

                    // Stopped zeroes the bar, shows play and clears any status text other than the
                    // no_track message.
                    case Stopped:

                        resetSeekBar();

                        setPlayPauseVisible(false);

                        stopBlinking();

                        if
                        (
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))
                        )
                        {
                            setStatusText("");
                        }
                        break;
                }

                // Refresh backing list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws all rows and starts a new cache pass so row statuses
                // follow the player.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                syncCacheStates();
            }
            else if ("com.tortalio.ofisialsongasiangames2018.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.tortalio.ofisialsongasiangames2018.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(DurationFormat.format(seekPosition));
                }
            }
            else if ("com.tortalio.ofisialsongasiangames2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.tortalio.ofisialsongasiangames2018.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a real text arriving while the player is stopped
                // is blanked, unless the status already shows no_track, in which case the new text
                // replaces it.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else // String is non-null and non-zero-length
                {
                    // While stopped, clear the text unless it already shows the "No Track" message
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setStatusText(text);
            }
            else if ("com.tortalio.ofisialsongasiangames2018.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.tortalio.ofisialsongasiangames2018.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the status text as it was.
                String text = intent.getStringExtra("com.tortalio.ofisialsongasiangames2018.extra.ERROR_MESSAGE");
                if (text != null)
                {
                    setStatusText(text);
                }
            }
        }
    }

    /**
     * Walks the playlist on a worker thread, correcting each row's cache availability and status
     * in the cache service, and redraws all rows afterwards if anything changed and the pass was
     * not cancelled.
     */
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        /**
         * Set by syncCacheStates before execute; the pass reads the activity's playlist and
         * services through it.
         */
        Audio348354 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is the Boolean that doInBackground returns.
            Boolean modified = (Boolean)result;
            if (!isCancelled())
            {
                // Show changed items
                if (modified && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * With a player service, each row's availability is checked, queued downloads start on
         * WiFi, stale playing or streaming statuses become STOPPED, and the playing row gets its
         * live status. Without one, only availability is checked.
         */
        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Nothing runs unless both a playlist and a cache service are set when the pass
            // starts.
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            boolean modified = false;
            if (playlist != null && cacheService != null)
            {
                // Network state is read once per pass, not per row.
                boolean onlineCaching = NetworkUtils.isAvailable();
                boolean wifi = NetworkUtils.isWifiConnected();

                if (activity.audioService != null)
                {
                    // The playing-status rules apply only when the service plays this list;
                    // otherwise currentItem is the empty item.
                    boolean backingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (backingPlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.url;
                            boolean playing = audioItem.matches(currentItem);

                            // If the file is marked as available, see if it is still on the device.
                            // If not, mark it unavailable and show the state change
                            if (cacheService.contains(uri))
                            {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                // A row marked available is marked unavailable when the network is
                                // down or its file is gone. For example, with no network every
                                // available row is marked unavailable, even when its file exists.
                                if (cacheItem.available && !(onlineCaching && activity.isCached(uri)))
                                {
                                    cacheService.setAvailable(uri, false);
                                    modified = true;
                                }

                                CacheItem.CacheStatus newStatus = null;
                                CacheItem.CacheStatus state = cacheItem.status;

                                // Automatically start queued downloads on WiFi
                                if (wifi && state == CacheItem.CacheStatus.QUEUED)
                                {
                                    // Only cacheable, non-live rows start a queued download, the
                                    // same test the download menu entries use.
                                    if (audioItem.isCacheable() && !audioItem.source.isLive())
                                    {
                                        cacheService.download(audioItem.url, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheStatus.PLAYING ||
                                    state == CacheItem.CacheStatus.STREAMING)
                                {
                                    // A row left in PLAYING or STREAMING becomes STOPPED when this
                                    // list is not playing or the row is not the current item.
                                    if (!backingPlaylist || !playing)
                                    {
                                        // The list is stopped or the item isn't playing, so set to stopped
                                        newStatus = CacheItem.CacheStatus.STOPPED;
                                        cacheService.setStatus(uri, newStatus);
                                        modified = true;
                                    }
                                }
                            }

                            // Playing track gets current status
                            if (backingPlaylist && playing)
                            {
                                // The current row gets STREAMING or PLAYING while playing and
                                // PAUSED while paused; in other player states it keeps whatever
                                // status it has.
                                if (activity.audioService.isPlaying())
                                {
                                    CacheItem.CacheStatus playbackStatus = null;
                                    if (activity.audioService.isStreaming())
                                    {
                                        playbackStatus = CacheItem.CacheStatus.STREAMING;
                                    }
                                    else
                                    {
                                        playbackStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                    cacheService.setStatus(uri, playbackStatus);
                                    modified = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only availability is corrected, by the same rule as above.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.url;

                            // If the file is marked as available, see if it is still on the device.
                            // If not, mark it unavailable and show the state change
                            if (cacheService.contains(uri))
                            {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                if (cacheItem.available && !(onlineCaching && activity.isCached(uri)))
                                {
                                    cacheService.setAvailable(uri, false);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                cacheService = activity.cacheService;
            }

            // true means at least one row's cache data changed, which makes onPostExecute redraw
            // the list.
            return modified;
        }
    }
}
