/*
 * Runs an Android service that keeps a map from audio source URLs to cached files, starts
 * downloads, deletions and whole-map saves and loads, and reports their outcomes through
 * broadcasts. Commands arrive as intents in onStartCommand or as direct calls through the binder.
 * The downloads, saves and loads run in FileDownloader, AudioCacheSaver and AudioCacheLoader, and
 * their result broadcasts come back to three inner receivers registered in onCreate. Those
 * receivers update the shared cache field and the in-flight file names, and a save or load counts
 * as finished only when a result carries the filename that started it. Switching cache files goes
 * save-then-load: requestLoad queues the new name, and the saver receiver starts the queued load
 * once the save reports back.
 */
package com.tortalio.ofisialsongasiangames2018;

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
 * Implements CacheManager by forwarding each call to the cache field, and returns empty defaults
 * while that field is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements CacheManager {
    /**
     * Intent actions that onStartCommand compares against; callers must send these exact strings.
     */
    private static final String ACTION_START_CACHE_READ = "com.sampleapps.ofisialsongasiangames2018.AudioCache.action.START";
    private static final String ACTION_SET_CACHE_ITEM = "com.sampleapps.ofisialsongasiangames2018.AudioCache.action.SET_ITEM";
    private static final String ACTION_SAVE_CACHE = "com.sampleapps.ofisialsongasiangames2018.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.sampleapps.ofisialsongasiangames2018.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_DOWNLOAD = "com.tortalio.ofisialsongasiangames2018.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.tortalio.ofisialsongasiangames2018.AudioCache.action.DELETE";

    /**
     * Broadcasts this service sends to report results; each one carries CATEGORY_DEFAULT, so
     * receiving filters must match on both the action and that category.
     */
    private static final String BROADCAST_CANCELLED = "com.sampleapps.ofisialsongasiangames2018.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.sampleapps.ofisialsongasiangames2018.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_LOADED = "com.sampleapps.ofisialsongasiangames2018.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_SAVED = "com.sampleapps.ofisialsongasiangames2018.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_STATUS_CHANGE = "com.sampleapps.ofisialsongasiangames2018.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.sampleapps.ofisialsongasiangames2018.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_DELETED = "com.sampleapps.ofisialsongasiangames2018.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_DOWNLOADING = "com.sampleapps.ofisialsongasiangames2018.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.sampleapps.ofisialsongasiangames2018.AudioCache.broadcast.DOWNLOADED";

    /**
     * The cancel action is sent to FileDownloader, and the four broadcasts below it come back from
     * that service to FileDownloaderReceiver.
     */
    private static final String DOWNLOADER_ACTION_CANCEL = "com.sampleapps.ofisialsongasiangames2018.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.sampleapps.ofisialsongasiangames2018.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.sampleapps.ofisialsongasiangames2018.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.sampleapps.ofisialsongasiangames2018.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = "com.sampleapps.ofisialsongasiangames2018.FileDownloader.broadcast.ERROR";

    /**
     * Result broadcasts from AudioCacheSaver, handled by AudioCacheSaverReceiver.
     */
    private static final String SAVER_BROADCAST_SAVED = "com.sampleapps.ofisialsongasiangames2018.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "com.sampleapps.ofisialsongasiangames2018.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "com.sampleapps.ofisialsongasiangames2018.AudioCacheSaver.broadcast.ERROR";

    /**
     * Result broadcasts from AudioCacheLoader, handled by AudioCacheLoaderReceiver.
     */
    private static final String LOADER_BROADCAST_LOADED = "com.sampleapps.ofisialsongasiangames2018.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_CANCELLED = "com.sampleapps.ofisialsongasiangames2018.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "com.sampleapps.ofisialsongasiangames2018.AudioCacheLoader.broadcast.ERROR";

    /**
     * Extra keys shared by this service, the helper services it starts, and the receivers; both
     * sending and reading sides must use the same strings.
     */
    private static final String EXTRA_FILENAME = "com.sampleapps.ofisialsongasiangames2018.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.sampleapps.ofisialsongasiangames2018.extra.AUDIO_CACHE";
    private static final String EXTRA_FROM_URI = "com.tortalio.ofisialsongasiangames2018.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.sampleapps.ofisialsongasiangames2018.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.tortalio.ofisialsongasiangames2018.extra.AUTOPLAY";
    private static final String EXTRA_OVERWRITE = "com.sampleapps.ofisialsongasiangames2018.extra.OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = "com.sampleapps.ofisialsongasiangames2018.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.sampleapps.ofisialsongasiangames2018.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_STATUS = "com.sampleapps.ofisialsongasiangames2018.extra.STATUS";
    private static final String EXTRA_FILE = "com.sampleapps.ofisialsongasiangames2018.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = "com.sampleapps.ofisialsongasiangames2018.extra.ERROR_MESSAGE";

    /**
     * Default file name used when a save or load intent has no filename extra or an empty one.
     */
    private static final String CACHE_FILE_NAME = "com.sampleapps.ofisialsongasiangames2018_cache.dat";

    /**
     * savingName holds the file of the save in flight, or "" when there is none; it both blocks a
     * second save under the same name and decides which saver result is accepted.
     */
    private boolean saving;
    private String savingName;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * loadingName works like savingName for loads: it blocks a repeat load of the same file and
     * decides which loader result is accepted.
     */
    private boolean loading;
    private String loadingName;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * loadedName is the file whose contents are currently in cache; it stays "" until a load
     * completes and is set only by the loader receiver. queuedName is a file waiting for the save
     * of loadedName to finish.
     */
    private String loadedName = "";
    private String queuedName = "";

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Starts as an empty map so that the cache calls work before any load. A completed load
     * replaces it as a whole, and onDestroy sets it to null.
     */
    private CacheManager cache = new AudioCacheMap();
    /**
     * Outside listener set through setListener; it hears each status change after that change has
     * been broadcast.
     */
    private CacheListener listener;
    private final Handler handler = new Handler();

    @Override
    public void onCreate(){
        // Replaces a null cache or the shared EMPTY instance, so the service always works on its
        // own map.
        if (cache == null || cache == AudioCacheMap.EMPTY){
            cache = new AudioCacheMap();
        }
        // Relay listener: every status change in the map becomes a STATUS_CHANGE broadcast, which
        // is then passed on to the outside listener if one is set.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
                AudioCacheService.this.broadcastStatus(fromUri, status);

                if (AudioCacheService.this.listener != null){
                    AudioCacheService.this.listener.onStatusChanged(fromUri, status);
                }
            }
        });
        // The null checks register each receiver only once; onDestroy unregisters them and sets
        // them back to null.
        if (downloaderReceiver == null){
            IntentFilter downloaderFilter =
                    new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            downloaderFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            downloaderFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            downloaderFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            registerAppReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null){
            IntentFilter cacheSaverFilter =
                    new IntentFilter(SAVER_BROADCAST_SAVED);
            cacheSaverFilter.addAction(SAVER_BROADCAST_CANCELLED);
            cacheSaverFilter.addAction(SAVER_BROADCAST_ERROR);
            cacheSaverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            registerAppReceiver(saverReceiver, cacheSaverFilter);

            // Resets the save tracking whenever the saver receiver is newly registered, so no
            // stale name can block or match a save.
            saving = false;
            savingName = "";
        }
        if (loaderReceiver == null){
            IntentFilter cacheLoaderFilter =
                    new IntentFilter(LOADER_BROADCAST_LOADED);
            cacheLoaderFilter.addAction(LOADER_BROADCAST_CANCELLED);
            cacheLoaderFilter.addAction(LOADER_BROADCAST_ERROR);
            cacheLoaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            registerAppReceiver(loaderReceiver, cacheLoaderFilter);

            // Resets the load tracking in the same way for the loader receiver.
            loading = false;
            loadingName = "";
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On API 33 and later, a receiver registered at runtime must state whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. Older versions only have the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Expects a non-null intent with a non-null action; if either is null, this line throws.
        final String action = intent.getAction();
        if (action.equals(ACTION_START_CACHE_READ))
        {
        }
        else
        if (action.equals(ACTION_SAVE_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty filename falls back to CACHE_FILE_NAME, so a bare SAVE intent
            // saves to the default file.
            if (filename == null || filename.length() == 0){
                filename = CACHE_FILE_NAME;
            }
            startSave(filename);
        }
        else
        if (action.equals(ACTION_LOAD_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0){
                filename = CACHE_FILE_NAME;
            }
            startLoad(filename);
        }
        else
        if (action.equals(ACTION_SET_CACHE_ITEM))
        {
        } else
        if (action.equals(ACTION_DOWNLOAD))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // Both flags default to false when the extra is absent.
            boolean overwrite =
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay =
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

            this.download(fromUri, overwrite, autoPlay);
        } else
        if (action.equals(ACTION_DELETE))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

            // The boolean result is dropped here; callers learn the outcome only from the DELETED
            // or ERROR broadcasts.
            this.deleteCachedFile(fromUri);
        }
        // With START_NOT_STICKY the system does not restart the service with a null intent after
        // killing it; it restarts only when new start commands arrive.
        return START_NOT_STICKY;
    }

    /*
    * save cache functions
    * */

    private void startSave(String filename) {
        // Does nothing for an empty name or after onDestroy has set cache to null.
        if (filename == null || filename.length() <= 0 || cache == null){
            return;
        }
        // For example, while savingName is "a.dat", another save of "a.dat" is dropped; once the
        // saver's result clears savingName to "", a later save of "a.dat" goes through.
        if (filename.equals(savingName)){
            // if it's the same filename, might as well *not*
            return;
        }
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        // The cast requires cache to be an AudioCacheMap, which holds for the map created here and
        // for the one the loader receiver installs.
        saveIntent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
        saveIntent.putExtra(EXTRA_FILENAME, filename);

        // The name is recorded before the saver starts, so the saver receiver can match the result
        // that comes back.
        saving = true;
        savingName = filename;

        startService(saveIntent);
    }

    /*
    * load cache functions
    * */

    final void startLoad(String filename){
        if (filename == null || filename.length() <= 0 || cache == null){
            return;
        }
        // A load of the file already being loaded is dropped; loadingName returns to "" once the
        // loader reports back.
        if (filename.equals(loadingName)){
            // requested filename is same as loading
            return;
        }
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);

        loading = true;
        loadingName = filename;

        startService(loadIntent);

        // Clears the queue entry once that file is actually loading, so the saver receiver does
        // not start the same load a second time.
        if (filename.equals(queuedName)){
            queuedName = "";
        }
    }


    /*
    * loads a cache file; a different loaded one is saved first
    * and the requested one is queued until then
    * */
    public final void requestLoad(String filename){
        // filename must not be null, because length() is called on it; an empty name is ignored.
        if (filename.length() <= 0){
            return;
        }
        // Nothing is loaded yet, so there is nothing to save first and the load starts at once.
        if (loadedName == null || loadedName.length() == 0){
            startLoad(filename);
            return;
        }
        // The requested file is already loaded, so no load is started and any earlier queued
        // request is dropped.
        if (filename.equals(loadedName)) {
            queuedName = "";
            return;
        }

        // For example, with "a.dat" loaded, a request for "b.dat" queues "b.dat" and saves
        // "a.dat"; when the saver reports back for "a.dat", the receiver calls startLoad("b.dat"),
        // and the loader's LOADED broadcast then makes "b.dat" the loaded name.
        queuedName = filename;
        startSave(loadedName);
    }

    /**********************************\
     ****************CACHE IMPLEMENTATIONS
    \**********************************/

    @Override
    public final String getCacheFolder(){
        // Each override below forwards to cache and returns "", CacheItem.empty(), false or NONE
        // when cache is null.
        return (cache != null)? cache.getCacheFolder() : "";
    }
    @Override
    public final CacheItem getItem(String fromUri){
        return (cache != null)? cache.getItem(fromUri) : CacheItem.empty();
    }
    @Override
    public final boolean contains(String fromUri){
        return (cache != null) && cache.contains(fromUri);
    }
    @Override
    public final boolean isSaved(String fromUri){
        return (cache != null) && cache.isSaved(fromUri);
    }
    @Override
    public final void setAvailable(String fromUri, boolean available) {
        if (cache != null){
            cache.setAvailable(fromUri, available);
        }
    }
    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null){
            cache.setProgress(fromUri, progress);
        }
    }
    @Override
    public final CacheItem.CacheStatus getStatus(String fromUri){
        return (cache != null)? cache.getStatus(fromUri) : CacheItem.CacheStatus.NONE;
    }
    @Override
    public final void setStatus(String fromUri, CacheItem.CacheStatus status){
        if (cache != null){
            cache.setStatus(fromUri, status);
        }
    }
    @Override
    public final void setProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status){
        if (cache != null){
            cache.setProgressStatus(fromUri, progress, status);
        }
    }
    @Override
    public final void setPath(String fromUri, String path) {
        if (cache != null){
            cache.setPath(fromUri, path);
        }
    }
    @Override
    public final String getPath(String fromUri) {
        return (cache != null)? cache.getPath(fromUri) : "";
    }
    @Override
    public final String getSourceUrl(String value){
        return (cache != null)? cache.getSourceUrl(value) : "";
    }

    @Override
    public final String createPath(String fromUri){
        return (cache != null)? cache.createPath(fromUri) : "";
    }

    @Override
    public final void setListener(CacheListener listener){
        // Only stored here; the relay listener attached to the map calls it.
        this.listener = listener;
    }

    /******************************************************************************************************
     *********************************SERVICE IMPLEMENTATIONS
     *****************************************************************************************************/

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a LocalBinder built around this service and use it to call download,
        // requestLoad and the other public methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onDestroy() {
        // Unregisters each receiver only if it is still registered, which keeps this safe to run
        // more than once.
        if (downloaderReceiver != null){
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null){
            unregisterReceiver(saverReceiver);
            saverReceiver = null;

            saving = false;
            savingName = "";
        }
        if (loaderReceiver != null){
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            loadingName = "";
        }
        // save the loaded cache before it is discarded
        if (loadedName != null && loadedName.length() > 0){
            // Must run before cache is set to null, because startSave returns early on a null
            // cache; savingName was reset just above, so it cannot block this save.
            startSave(loadedName);
        }
        if (cache != null){
            // Detaches the relay so the map no longer calls back into the destroyed service.
            cache.setListener(null);
        }
        // From here on, the forwarding methods return their defaults, and download, cancelDownload
        // and deleteCachedFile return early.
        cache = null;
    }

    /******************************************************************************************************
     *********************************Broadcasters
     *****************************************************************************************************/

    final void broadcastStatus(String fromUri, CacheItem.CacheStatus status){
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, so a receiver needs CacheStatus.valueOf to turn it
        // back into the enum.
        intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        intent.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename){
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    final void broadcastError(){
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This error broadcast carries an empty EXTRA_FILE and no message.
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        sendBroadcast(intent);
    }


    /**
     * For each of its three results, the saver receiver acts only when the filename matches
     * savingName: it sends its own broadcast, clears the save state and then starts any queued
     * load. A queued load therefore starts even when the save was cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (SAVER_BROADCAST_SAVED.equals(action))
            {
                String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);

                // Results for other filenames are ignored, such as a late result for a save that
                // is no longer tracked.
                if (fileName != null && fileName.equals(savingName))
                {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(savedIntent);
                    saving = false;
                    savingName = "";

                    // Clears queuedName after startLoad as well, because startLoad leaves it set
                    // when it returns early, for example when the same file is already loading.
                    if (queuedName != null && queuedName.length() > 0){
                        startLoad(queuedName);
                        queuedName = "";
                    }
                }
            } else
            if (SAVER_BROADCAST_CANCELLED.equals(action))
            {
                String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingName))
                {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingName = "";

                    if (queuedName != null && queuedName.length() > 0){
                        startLoad(queuedName);
                        queuedName = "";
                    }
                }
            } else
            if (SAVER_BROADCAST_ERROR.equals(action))
            {
                String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingName))
                {
                    broadcastError();
                    saving = false;
                    savingName = "";

                    if (queuedName != null && queuedName.length() > 0){
                        startLoad(queuedName);
                        queuedName = "";
                    }
                }
            }

        }
    }
    /**
     * Only LOADED changes the map; when a load is cancelled or fails, the earlier map and
     * loadedName stay in place and only the load state is cleared.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (LOADER_BROADCAST_LOADED.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingName)){
                    // loadedName changes only here, so requestLoad compares against the file that
                    // actually finished loading.
                    loadedName = filename;

                    // The LOADED broadcast must carry the map extra; without it, cache becomes
                    // null and the setListener call below throws.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    if (filename.equals(queuedName)){
                        queuedName = "";
                    }
                    // The replacement map needs the same relay listener that onCreate attached;
                    // without it, status changes would no longer be broadcast or reach the outside
                    // listener.
                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
                            AudioCacheService.this.broadcastStatus(fromUri, status);

                            if (AudioCacheService.this.listener != null){
                                AudioCacheService.this.listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(loadedIntent);

                    loading = false;
                    loadingName = "";
                }
            } else
            if (LOADER_BROADCAST_CANCELLED.equals(action)){
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingName)){
                    broadcastCancelled(filename);
                    loading = false;
                    loadingName = "";
                }
            } else
            if (LOADER_BROADCAST_ERROR.equals(action)){
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingName)){
                    broadcastError();
                    loading = false;
                    loadingName = "";
                }
            }
        }
    }
    /**
     * Updates only items the map already contains, so broadcasts for unknown URLs are ignored. It
     * uses cache without a null check, which works because onDestroy unregisters this receiver
     * before setting cache to null.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // This branch and the if-else chain below are separate statements, but the actions are
            // distinct strings, so at most one branch runs for each broadcast.
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)){
                // a download of a source url is currently ongoing
                String fromUri =
                        intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0){
                    if (cache.contains(fromUri)){
                        String path =
                                intent.getStringExtra(EXTRA_TO_PATH);
                        // Setting DOWNLOADING through the map also fires the relay's STATUS_CHANGE
                        // broadcast, in addition to the DOWNLOADING broadcast sent below.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, path);
                        sendBroadcast(downloadingIntent);
                    }
                }
            }
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action))
            {
                // an item has finished downloading
                String fromUri
                        = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (cache.contains(fromUri))
                    {
                        String path
                                = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setAvailable(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // The autoplay flag was sent to the downloader by download(), and it is
                        // passed on here so that listeners can start playback.
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        Intent downloadedIntent = new Intent();
                        downloadedIntent.setAction(BROADCAST_DOWNLOADED);
                        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        downloadedIntent.putExtra(EXTRA_TO_PATH, path);
                        downloadedIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                        sendBroadcast(downloadedIntent);
                    }
                }
            } else
            if (DOWNLOADER_BROADCAST_CANCELLED.equals(action))
            {
                // the item has been cancelled
                String fromUri
                        = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (cache.contains(fromUri))
                    {
                        // A cancelled download only gets the CANCELLED status; the relay's
                        // STATUS_CHANGE broadcast is the only notice sent.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    }
                }
            } else
            if (DOWNLOADER_BROADCAST_ERROR.equals(action))
            {
                String fromUrl =
                        intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUrl != null && fromUrl.length() > 0){
                    if (cache.contains(fromUrl)) {
                        cache.setStatus(fromUrl, CacheItem.CacheStatus.ERROR);
                        String message =
                                intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                        // A message from the downloader goes out under EXTRA_FILE; without one,
                        // broadcastError sends an empty value.
                        if (message != null && message.length() > 0)
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, message);
                            sendBroadcast(errorIntent);
                        }
                        else
                        {
                            broadcastError();
                        }
                    }
                }
            }
        }

    }
    /*******************************************************************************
     ************************FILE READ AND WRITE FUNCTIONS
     ****************************************************************************/
    /**
     * downloads a source to the cache directory
     * @param fromUri the source url to download
     * @param overwrite choose whether to overwrite the current downloaded file
     * if the value sent is already downloaded
     * @param autoPlay whether the file is to be played once available
     * @return true if the file is already in cache or a download was started,
     * false otherwise
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay) {
        // Returns false when cache is null (after onDestroy) or when the URL is null or empty.
        if (cache == null || fromUri == null || fromUri.length() <= 0){
            return false;
        }
        // With overwrite set, the cache check is skipped and the file is always downloaded again.
        if (!overwrite && isSaved(fromUri)){
            // file is in cache, need not download
            String path = getPath(fromUri);
            File file = new File(path);
            // If the recorded path no longer exists on disk, control falls through and the file is
            // downloaded again.
            if (file.exists()) {
                setStatus(fromUri, CacheItem.CacheStatus.READY);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, path);
                intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                sendBroadcast(intent);

                return true;
            }
            // otherwise we are going to re-download
        }

        // Without a network, returns false and leaves the item's status unchanged.
        if (NetworkUtils.isAvailable()) {
            // QUEUED is set first, so listeners get a STATUS_CHANGE before the downloader reports
            // DOWNLOADING.
            setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
            File directory = new File(getCacheFolder());
            // The result of mkdirs is not checked; it also returns false when the folder already
            // exists.
            directory.mkdirs();
            String path = createPath(fromUri);
            setPath(fromUri, path);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            // Sends the path as stored by the map, read back through getPath after setPath.
            intent.putExtra(EXTRA_TO_PATH, getPath(fromUri));
            // Asks the server for audio and lists text/html as unacceptable, so an HTML page
            // served in place of the audio file is not accepted.
            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
            intent.putExtra(EXTRA_OVERWRITE, false);

            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);
            startService(intent);

            return true;
        }

        return false;
    }
    public final void cancelDownload(String fromUri){
        if (cache == null || fromUri == null || fromUri.length() <= 0){
            return;
        }
        // The status decides whether there is anything for FileDownloader to cancel.
        CacheItem.CacheStatus status = getStatus(fromUri);
        if (status == CacheItem.CacheStatus.QUEUED){
            // queued items are left alone
            return;
        }
        // Only an item in DOWNLOADING is cancelled; items in NONE, READY, DOWNLOADED and the other
        // states are left unchanged.
        if (status != CacheItem.CacheStatus.DOWNLOADING){
            return;
        }
        // Sends the CANCEL action to FileDownloader; its CANCELLED broadcast later sets the item's
        // status through FileDownloaderReceiver.
        Intent cancelIntent = new Intent(DOWNLOADER_ACTION_CANCEL,
                null,
                getApplicationContext(),
                FileDownloader.class);

        cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);

        startService(cancelIntent);
    }

    public final boolean deleteCachedFile(final String fromUri) {
        // Returns false without touching the cache for empty input.
        if (cache == null || fromUri == null || fromUri.length() <= 0){
            return false;
        }

        // An item that is not saved returns false without any change.
        if (isSaved(fromUri)) {
            final String path = getPath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The delete runs as a FileDeleteTask, and the callback runs after this method
                    // has already returned true.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success){
                                // disable status availability
                                cache.setAvailable(fromUri, false);
                                // A deleted item is set to READY, the same status the missing-file
                                // branch below uses.
                                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                Intent deletedIntent = new Intent();
                                deletedIntent.setAction(BROADCAST_DELETED);
                                deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                deletedIntent.putExtra(EXTRA_FROM_URI, fromUri);
                                deletedIntent.putExtra(EXTRA_TO_PATH, path);
                                sendBroadcast(deletedIntent);
                            } else {
                                // broadcast the error
                                String message = getString(R.string.unable_to_delete_file, path);
                                Intent errorIntent = new Intent();
                                errorIntent.setAction(BROADCAST_ERROR);
                                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                                errorIntent.putExtra(EXTRA_FILE, fromUri);
                                sendBroadcast(errorIntent);
                            }
                        }
                    });
                    // The task is given the path captured above, the same one the callback reports
                    // in its broadcasts.
                    deleteTask.execute(path);
                } else {
                    // disable status availability
                    setAvailable(fromUri, false);
                    setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            // Returns true for any saved item, even when the path was empty or the delete later
            // fails; the actual result arrives as a DELETED or ERROR broadcast.
            return true;
        }
        return false;
    }
}
