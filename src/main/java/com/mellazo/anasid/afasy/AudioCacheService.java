/*
 * Holds an in-memory audio download cache and coordinates helper services around it: a downloader
 * that fetches files, and a saver and a loader that write and read the whole cache as a named
 * file. Requests arrive as start commands or as direct calls from bound clients. Results come back
 * as broadcasts to the three receivers, which update the cache and this service's state fields and
 * re-broadcast AudioCache.broadcast.* events. The saving/loading flags and file names track one
 * save and one load at a time, and queueCacheLoad orders them so the current cache is saved before
 * another is loaded.
 */
package com.mellazo.anasid.afasy;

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

public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Replaced by the loader receiver when a file loads and set to null in onDestroy, which is why
     * the store methods check it for null.
     */
    AudioCacheStore cache = new AudioCacheMap();
    AudioCacheListener listener;
    private final Handler handler = new Handler();

    boolean saving;
    boolean loading;
    /**
     * Name of the save in flight; saveCache will not start a second save of the same name until
     * the saver receiver or onDestroy clears it.
     */
    String savingFileName;
    /**
     * Name of the load in flight, matched against loader replies; loadCache skips a name equal to
     * it.
     */
    String loadingFileName;
    /**
     * File the current cache was loaded from and is saved back to; it stays empty until the first
     * load completes.
     */
    String queuedSaveFile = "";
    /**
     * File waiting for a save to finish before loading; the saver receiver starts it.
     */
    String queuedLoadFile = "";
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;

    /**
     * On API 33 and up the receiver is registered as not exported, so only broadcasts from this
     * app reach it; older versions have no such flag and use the two-argument form.
     */
    private void registerLocalReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Hands the whole cache to the saver service as a parcelable extra. Empty names, a null cache
     * and a name already being saved are skipped. The flags are set before startService so the
     * saver receiver can match its reply.
     */
    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFileName)) {
                Intent i = new Intent(this, AudioCacheSaver.class);
                // The cast assumes the field holds an AudioCacheMap, which is the only type the
                // code ever assigns to it.
                i.putExtra("com.mellazo.anasid.afasy.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                i.putExtra("com.mellazo.anasid.afasy.extra.FILENAME", filename);
                saving = true;
                savingFileName = filename;
                startService(i);
            }
        }
    }

    /**
     * This and the other store methods below delegate to the current cache and return a neutral
     * value (empty item, "", false, NONE) or do nothing when the cache is null, as after
     * onDestroy.
     */
    @Override
    public final CacheItem getCacheItem(final String key)
    {
        CacheItem item;
        if (cache != null) {
            item = cache.getCacheItem(key);
        }
        else {
            item = CacheItem.empty();
        }
        return item;
    }

    @Override
    public final String getCacheDirectory() {
        String cacheDirectory = "";

        if (cache != null) {
            cacheDirectory = cache.getCacheDirectory();
        }

        return cacheDirectory;
    }

    @Override
    public final void setListener(final AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setItemProgress(final String key, final int progress) {
        if (cache != null) {
            cache.setItemProgress(key, progress);
        }
    }

    @Override
    public final void setItemProgressStatus(final String key, final int progress, final CacheState state) {
        if (cache != null) {
            cache.setItemProgressStatus(key, progress, state);
        }
    }

    @Override
    public final void setItemStatus(final String key, final CacheState state) {
        if (cache != null) {
            cache.setItemStatus(key, state);
        }
    }

    @Override
    public final void setItemPath(final String key, final String path) {
        if (cache != null) {
            cache.setItemPath(key, path);
        }
    }

    /**
     * Relays a finished download under the service's own action, carrying the URI, the local path
     * and the autoplay flag from the downloader's broadcast.
     */
    final void broadcastDownloaded(final String filename, final String filepath, final boolean autoplay) {
        Intent iDownloaded = new Intent();
        iDownloaded.setAction("com.mellazo.anasid.afasy.AudioCache.broadcast.DOWNLOADED");
        iDownloaded.addCategory(Intent.CATEGORY_DEFAULT);
        iDownloaded.putExtra("com.mellazo.anasid.afasy.extra.FROM_URI", filename);
        iDownloaded.putExtra("com.mellazo.anasid.afasy.extra.TO_PATH", filepath);
        iDownloaded.putExtra("com.mellazo.anasid.afasy.extra.AUTOPLAY", autoplay);
        sendBroadcast(iDownloaded);
    }

    @Override
    public final void setItemFlag(final String key, final boolean flag) {
        if (cache != null) {
            cache.setItemFlag(key, flag);
        }
    }

    /**
     * Returns true when the file is either reported as already cached or handed to the downloader.
     * Returns false for a null cache, an empty name or no network. It does not wait for the
     * download to finish.
     */
    public final boolean download(final String filename, final boolean overwrite, final boolean autoplay) {
        if (cache != null && filename != null && filename.length() > 0) {
            // An already cached file whose data is still on disk is reported instead of downloaded again
            if (!overwrite && cache.isCached(filename)) {
                final String filepath = cache.getItemPath(filename);
                File file = new File(filepath);
                // A cached entry whose file is gone from disk falls through and is downloaded
                // again.
                if (file.exists()) {
                    cache.setItemStatus(filename, CacheState.READY);

                    Intent iAlreadyInCache = new Intent();
                    iAlreadyInCache.setAction("com.mellazo.anasid.afasy.AudioCache.broadcast.ALREADY_IN_CACHE");
                    iAlreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
                    iAlreadyInCache.putExtra("com.mellazo.anasid.afasy.extra.FROM_URI", filename);
                    iAlreadyInCache.putExtra("com.mellazo.anasid.afasy.extra.TO_PATH", filepath);
                    iAlreadyInCache.putExtra("com.mellazo.anasid.afasy.extra.AUTOPLAY", autoplay);

                    sendBroadcast(iAlreadyInCache);

                    return true;
                }
            }

            // With no network nothing is queued and the entry's status is left as it was.
            if (NetworkUtils.isAvailable()) {
                cache.setItemStatus(filename, CacheState.QUEUED);

                File dest = new File(cache.getCacheDirectory());
                // mkdirs returns false if the directory already exists, and that result is not
                // checked.
                dest.mkdirs();

                // The new path is stored in the entry before the downloader starts, so the TO_PATH
                // extra, read back from the cache, matches what the entry records.
                final String filepath = cache.createItemPath(filename);
                cache.setItemPath(filename, filepath);

                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.mellazo.anasid.afasy.extra.FROM_URI", filename);
                i.putExtra("com.mellazo.anasid.afasy.extra.TO_PATH", cache.getItemPath(filename));
                i.putExtra("com.mellazo.anasid.afasy.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.mellazo.anasid.afasy.extra.AUTOPLAY", autoplay);
                // OVERWRITE is always false for the downloader; the caller's overwrite flag only
                // bypasses the already-cached check above.
                i.putExtra("com.mellazo.anasid.afasy.extra.OVERWRITE", false);
                ArrayList<String> lstMimeTypes = new ArrayList<>();
                lstMimeTypes.add("text/html");
                // The downloader asks for audio and is told to reject text/html responses.
                i.putStringArrayListExtra("com.mellazo.anasid.afasy.extra.UNACCEPTABLE_MIME_TYPES", lstMimeTypes);
                startService(i);

                return true;
            }
        }

        return false;
    }

    /**
     * Generic error with an empty FILE extra, used when no message is available.
     */
    final void broadcastError() {
        Intent iError = new Intent();
        iError.setAction("com.mellazo.anasid.afasy.AudioCache.broadcast.ERROR");
        iError.addCategory(Intent.CATEGORY_DEFAULT);
        iError.putExtra("com.mellazo.anasid.afasy.extra.FILE", "");
        sendBroadcast(iError);
    }

    final void broadcastStatusChange(final String filename, final CacheState status) {
        Intent iStatus = new Intent();
        iStatus.setAction("com.mellazo.anasid.afasy.AudioCache.broadcast.STATUS_CHANGE");
        iStatus.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes as the enum's name string, which CacheState.valueOf turns back into the
        // constant.
        iStatus.putExtra("com.mellazo.anasid.afasy.extra.STATUS", status.name());
        iStatus.putExtra("com.mellazo.anasid.afasy.extra.FILE", filename);
        sendBroadcast(iStatus);
    }

    final void broadcastDownloading(final String filename, final String filepath) {
        Intent iDownloading = new Intent();
        iDownloading.setAction("com.mellazo.anasid.afasy.AudioCache.broadcast.DOWNLOADING");
        iDownloading.addCategory(Intent.CATEGORY_DEFAULT);
        iDownloading.putExtra("com.mellazo.anasid.afasy.extra.FROM_URI", filename);
        iDownloading.putExtra("com.mellazo.anasid.afasy.extra.TO_PATH", filepath);
        sendBroadcast(iDownloading);
    }

    @Override
    public final boolean hasItem(final String key) {
        boolean hasItem;

        if (cache != null) {
            hasItem = cache.hasItem(key);
        }
        else {
            hasItem = false;
        }

        return hasItem;
    }

    final void broadcastDeleted(final String filename, final String filepath) {
        Intent iDeleted = new Intent();
        iDeleted.setAction("com.mellazo.anasid.afasy.AudioCache.broadcast.DELETED");
        iDeleted.addCategory(Intent.CATEGORY_DEFAULT);
        iDeleted.putExtra("com.mellazo.anasid.afasy.extra.FROM_URI", filename);
        iDeleted.putExtra("com.mellazo.anasid.afasy.extra.TO_PATH", filepath);
        sendBroadcast(iDeleted);
    }

    @Override
    public final boolean isCached(String filename) {
        boolean cached;

        if (cache != null) {
            cached = cache.isCached(filename);
        }
        else {
            cached = false;
        }

        return cached;
    }

    @Override
    public final CacheState getItemStatus(String filename) {
        CacheState status;

        if (cache != null) {
            status = cache.getItemStatus(filename);
        }
        else {
            status = CacheState.NONE;
        }

        return status;
    }

    /**
     * Unlike broadcastFileError, this puts the message in ERROR_MESSAGE and the file name in FILE.
     */
    final void broadcastErrorMessage(final String filename, final String message) {
        Intent iError = new Intent();
        iError.setAction("com.mellazo.anasid.afasy.AudioCache.broadcast.ERROR");
        iError.addCategory(Intent.CATEGORY_DEFAULT);
        iError.putExtra("com.mellazo.anasid.afasy.extra.ERROR_MESSAGE", message);
        iError.putExtra("com.mellazo.anasid.afasy.extra.FILE", filename);
        sendBroadcast(iError);
    }

    @Override
    public final String getItemPath(String filename) {
        String path;

        if (cache != null) {
            path = cache.getItemPath(filename);
        }
        else {
            path = "";
        }

        return path;
    }

    @Override
    public final String getItemName(String filename) {
        String name;

        if (cache != null) {
            name = cache.getItemName(filename);
        }
        else {
            name = "";
        }

        return name;
    }

    @Override
    public final String createItemPath(String filename) {
        String path;

        if (cache != null) {
            path = cache.createItemPath(filename);
        }
        else {
            path = "";
        }

        return path;
    }

    /**
     * Asks the loader service to read a cache file; the new cache arrives later through the loader
     * receiver. Empty names, a null cache and the file already loading are skipped. It does not
     * check saving or save the current cache first; queueCacheLoad does that.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(loadingFileName)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.mellazo.anasid.afasy.extra.FILENAME", filename);
                loading = true;
                loadingFileName = filename;
                startService(i);

                // A queued load met here is removed so the saver receiver does not start it a
                // second time.
                if(filename.equals(queuedLoadFile)) {
                    queuedLoadFile = "";
                }
            }
        }

    }

    /**
     * Switches to another cache file without losing the current one. If no file has been loaded
     * yet, the new file loads at once. If it differs from the loaded file, the loaded one is saved
     * first and the new one waits in queuedLoadFile. If it is the loaded file, any queued load is
     * dropped. E.g. with a.dat loaded, queueCacheLoad("b.dat") saves a.dat, and b.dat loads once
     * SAVED arrives.
     */
    public final void queueCacheLoad(String filename) {
        if (filename != null && filename.length() > 0) {
            if (queuedSaveFile == null || queuedSaveFile.length() == 0) {
                loadCache(filename);
            }
            else if(!filename.equals(queuedSaveFile)) {
                // The current cache is saved first; the saver receiver loads the queued file afterwards
                queuedLoadFile = filename;
                saveCache(queuedSaveFile);
            }
            else {
                queuedLoadFile = "";
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a ServiceBinder built around this instance.
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate() {
        // A null cache or the shared EMPTY instance is replaced by a new map before a listener is
        // attached, so listener calls and writes go to a map owned by this service.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        cache.setListener(new ServiceCacheListener(this));

        // Each receiver is created and registered only while its field is null; onDestroy
        // unregisters each one and nulls it again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mellazo.anasid.afasy.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mellazo.anasid.afasy.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mellazo.anasid.afasy.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mellazo.anasid.afasy.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mellazo.anasid.afasy.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mellazo.anasid.afasy.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mellazo.anasid.afasy.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, filter);
                // The save state is reset together with registration, so no save counts as in
                // flight at start.
                saving = false;
                savingFileName = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mellazo.anasid.afasy.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mellazo.anasid.afasy.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mellazo.anasid.afasy.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }

    }

    /**
     * Unregisters the receivers, saves the cache back to the file it was loaded from, then
     * detaches the listener and drops the cache. savingFileName is reset before saveCache runs, so
     * the same-name check cannot block this last save. Nothing is saved if no file was ever
     * loaded, because queuedSaveFile is then empty.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        saveCache(queuedSaveFile);

        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Dispatches on the action. START and SET_ITEM do nothing here, and unknown actions are
     * ignored. SAVE_CACHE and LOAD_CACHE fall back to a default file name when none is given, and
     * DOWNLOAD and DELETE pass the URI on. START_NOT_STICKY keeps the system from restarting the
     * service after it is killed unless start intents are still pending.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();

        if (!action.equals("com.mellazo.anasid.afasy.AudioCache.action.START")) {
            if(action.equals("com.mellazo.anasid.afasy.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.mellazo.anasid.afasy.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    filename = "com.mellazo.anasid.afasy_cache.dat";
                }

                saveCache(filename);
            }
            else if(action.equals("com.mellazo.anasid.afasy.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.mellazo.anasid.afasy.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    filename = "com.mellazo.anasid.afasy_cache.dat";
                }

                // Loads directly rather than through queueCacheLoad, so the current cache is not
                // saved first.
                loadCache(filename);
            }
            else if (!action.equals("com.mellazo.anasid.afasy.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.mellazo.anasid.afasy.AudioCache.action.DOWNLOAD")) {
                    String fromUri = intent.getStringExtra("com.mellazo.anasid.afasy.extra.FROM_URI");
                    final boolean overwrite = intent.getBooleanExtra("com.mellazo.anasid.afasy.extra.OVERWRITE", false);
                    final boolean autoplay = intent.getBooleanExtra("com.mellazo.anasid.afasy.extra.AUTOPLAY", false);
                    download(fromUri, overwrite, autoplay);
                }
                else if (action.equals("com.mellazo.anasid.afasy.AudioCache.action.DELETE")) {
                    String fromUri = intent.getStringExtra("com.mellazo.anasid.afasy.extra.FROM_URI");
                    deleteItem(fromUri);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Returns true for any cached entry when the network is available, whether or not its file
     * still exists; without network it returns false and changes nothing. An existing file is
     * removed in the background by FileDeleteTask, with an ItemDeleteCallback that holds the
     * service, name and path. When the file is already gone, the entry is reset at once.
     */
    public final boolean deleteItem(String filename) {
        boolean deleted = false;
        if (cache != null && filename != null && filename.length() > 0) {
            if (NetworkUtils.isAvailable()) {

                if (cache.isCached(filename)) {
                    final String path = cache.getItemPath(filename);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new ItemDeleteCallback(this, filename, path));
                            task.execute(path);
                        } else {
                            cache.setItemFlag(filename, false);
                            cache.setItemStatus(filename, CacheState.READY);
                        }
                    }
                    deleted = true;
                }
            }
        }

        return deleted;
    }

    /**
     * The saved, loaded and cancelled broadcasts carry only the cache file name; the receivers
     * send them after matching a helper's reply.
     */
    final void broadcastSaved(final String filename) {
        Intent iSaved = new Intent();
        iSaved.setAction("com.mellazo.anasid.afasy.AudioCache.broadcast.SAVED");
        iSaved.addCategory(Intent.CATEGORY_DEFAULT);
        iSaved.putExtra("com.mellazo.anasid.afasy.extra.FILENAME", filename);
        sendBroadcast(iSaved);
    }

    final void broadcastLoaded(final String filename) {
        Intent iLoaded = new Intent();
        iLoaded.setAction("com.mellazo.anasid.afasy.AudioCache.broadcast.LOADED");
        iLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        iLoaded.putExtra("com.mellazo.anasid.afasy.extra.FILENAME", filename);
        sendBroadcast(iLoaded);
    }

    final void broadcastCancelled(final String filename) {
        Intent iCancelled = new Intent();
        iCancelled.setAction("com.mellazo.anasid.afasy.AudioCache.broadcast.CANCELLED");
        iCancelled.addCategory(Intent.CATEGORY_DEFAULT);
        iCancelled.putExtra("com.mellazo.anasid.afasy.extra.FILENAME", filename);
        sendBroadcast(iCancelled);
    }

    final void broadcastFileError(final String message) {
        Intent iError = new Intent();
        iError.setAction("com.mellazo.anasid.afasy.AudioCache.broadcast.ERROR");
        iError.addCategory(Intent.CATEGORY_DEFAULT);
        // The message goes in the FILE extra, not in ERROR_MESSAGE, which is where broadcastError
        // leaves an empty string.
        iError.putExtra("com.mellazo.anasid.afasy.extra.FILE", message);
        sendBroadcast(iError);
    }

    /**
     * A cancel is sent to the downloader only for an entry in DOWNLOADING; QUEUED and all other
     * states are left alone. The status is not changed here; the downloader's CANCELLED broadcast
     * sets it through the receiver.
     */
    public final void cancelDownload(String filename) {
        if (cache != null && filename != null && filename.length() > 0) {
            CacheState state = cache.getItemStatus(filename);
            if (state != CacheState.QUEUED) {
                if (state == CacheState.DOWNLOADING) {
                    Intent iCancel = new Intent("com.mellazo.anasid.afasy.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    iCancel.putExtra("com.mellazo.anasid.afasy.extra.FROM_URI", filename);
                    startService(iCancel);
                }
            }
        }
    }
}
