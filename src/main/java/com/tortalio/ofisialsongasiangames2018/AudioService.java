/*
 * Owns one MediaPlayer at a time and drives it through the State values. playCurrent releases the
 * old player and prepares the playlist's current track asynchronously, onPrepared starts it, and
 * onCompletion advances the playlist or stops. Start intents carry the actions, a bound
 * LocalBinder exposes the getters and setters, and every state, track, text and position change
 * goes out as a broadcast under PREFIX. A bound AudioCacheService supplies local copies, and its
 * DOWNLOADED or ALREADY_IN_CACHE broadcasts with autoplay jump to that track.
 */
package com.tortalio.ofisialsongasiangames2018;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays the screens' playlists with MediaPlayer. The screens bind it for its state and send it
 * the play, pause, stop, previous and next actions; it tells them what happens by broadcast.
 * A track whose copy the audio cache holds plays from that file, and a download asked for with
 * autoplay plays once the cache has it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {Preparing, Playing, Paused, Stopped}

    private static final String PREFIX = "com.tortalio.ofisialsongasiangames2018.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String CACHE_BROADCAST = "com.sampleapps.ofisialsongasiangames2018.AudioCache.broadcast.";

    /** Where the next track starts, in milliseconds. */
    int startOffset;

    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * True only between onPrepared and the next releasePlayer; every MediaPlayer getter here
     * checks it first.
     */
    private boolean prepared;
    private boolean autoResume;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private AudioCacheService cacheService;
    /**
     * Set in playCurrent only for non-asset tracks, so it may hold an earlier track's value while
     * an asset plays; isStreaming checks isAsset first.
     */
    private boolean playingCopy;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Stays null until the asynchronous bind completes; tracks started before then play
            // from their URL.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** Plays a track that the cache has downloaded, or already held, when autoplay was asked. */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The index is -1 when there is no playlist or the URL is not in it, and then nothing
            // happens.
            int index = playlist != null ? playlist.indexOfUrl(intent.getStringExtra(PREFIX + "extra.FROM_URI")) : -1;
            if (index != -1 && intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false)) {
                playlist.setCurrentIndex(index);
                playCurrent();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // BIND_AUTO_CREATE creates the cache service if needed; onDestroy unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(CACHE_BROADCAST + "DOWNLOADED");
        filter.addAction(CACHE_BROADCAST + "ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(cacheReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing index extra gives -1, which play treats as keeping the current track.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // The current track is re-prepared from the start whether or not moveToPrevious
            // changed the index.
            if (playlist != null) {
                playlist.moveToPrevious();
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            // When moveToNext returns false, nothing changes and any playing track continues.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.MANUAL)) {
                playCurrent();
            }
        }
        // START_NOT_STICKY: after the process is killed, the service is not recreated to redeliver
        // a command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public State getState() {
        return state;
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

    /** True while a track is loaded and ready to play. */
    public boolean isPrepared() {
        return prepared;
    }

    /** True while the current track comes over the network, not from a bundled file or cached copy. */
    public boolean isStreaming() {
        AudioItem item = currentItem;
        return item != null && !item.isAsset() && !playingCopy && state != State.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getDuration() {
        // Returns -1 until prepared, so no call reaches a player that is released or still
        // preparing.
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcastPosition(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Examples: an index 3 that isValidIndex accepts becomes current; -1 with no current track
     * picks 0; -1 with current 2 keeps 2. A paused, prepared player on the same track resumes
     * where it stopped instead of re-preparing.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentIndex() == -1) {
            playlist.setCurrentIndex(0);
        }
        if (state == State.Paused && prepared && AudioItem.areSame(currentItem, playlist.getCurrentItem())) {
            player.start();
            setState(State.Playing);
        } else {
            playCurrent();
        }
    }

    private void playCurrent() {
        // Releasing first makes callbacks from the old player fail the identity checks in
        // onPrepared and onCompletion.
        releasePlayer();
        final AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        currentItem = item;
        if (item == null) {
            setState(State.Stopped);
            return;
        }
        // Listeners get the new title and TRACK_CHANGED before preparation starts, and also when
        // preparation fails below.
        setNowPlayingText(item.title);
        sendBroadcast(newBroadcast("TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Folder "music" and url "a.mp3" open music/a.mp3, and a null or empty folder
                // opens a.mp3. The descriptor may be closed once setDataSource returns.
                try (AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                // A saved cache copy plays from its local path instead of the URL.
                playingCopy = cacheService != null && cacheService.isSaved(item.url);
                player.setDataSource(playingCopy ? cacheService.getPath(item.url) : item.url);
            }
            setState(State.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            fail(item.title + ": " + e.getMessage());
        }
    }

    private void pause() {
        // Ignored in any other state, including Preparing.
        if (state == State.Playing && prepared) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        // Cleared before release so the getters stop touching the player at once.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * STATE_CHANGED with Stopped is broadcast before ERROR.
     */
    private void fail(String message) {
        releasePlayer();
        setState(State.Stopped);
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Ignores a player that has already been replaced.
        if (mediaPlayer != player) {
            return;
        }
        prepared = true;
        // The seek is applied before start, so playback begins at the offset.
        if (startOffset > 0) {
            player.seekTo(startOffset);
        }
        player.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        // Reset so the following track starts from the beginning.
        startOffset = 0;
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
            playCurrent();
        } else {
            // Reached when moveToNext(AUTOMATIC) returns false or there is no playlist.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        AudioItem item = currentItem;
        // what 1 and extra 5 for a track titled Song give "Song: playback error 1 (5)". Returning
        // true marks the error handled, so MediaPlayer does not go on to call onCompletion.
        fail((item != null ? item.title : "") + ": playback error " + what + " (" + extra + ")");
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist's playerState mirrors every change.
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        sendBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = newBroadcast("POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
        sendBroadcast(intent);
    }

    private static Intent newBroadcast(String name) {
        // For example, ERROR becomes PREFIX + "broadcast.ERROR"; because of the added category,
        // receivers match only if their filter lists CATEGORY_DEFAULT.
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
