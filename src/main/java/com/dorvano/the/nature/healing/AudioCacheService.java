/*
 * Runs an Android service that keeps one active AudioCacheMap of audio entries and coordinates
 * separate services that download files and that save, load and update cache files. Requests go
 * out as Intents, and results come back as local broadcasts. Commands arrive through
 * onStartCommand or the CacheListener methods. Downloads are sent to FileDownloader, saves to
 * AudioCacheSaver and loads to AudioCacheLoader, with maps shared by file name through a static
 * registry. Four inner receivers, registered in onCreate and removed in onDestroy, turn those
 * results into status changes on the map and into this service's own broadcasts. A count of active
 * downloads keeps the service in the foreground, and comparing lastModifiedTime with lastSavedTime
 * decides whether a save is due when the last download ends or the service is destroyed.
 */
package com.dorvano.the.nature.healing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as the CacheListener for its clients by forwarding each query and update to the current
 * cacheMap. Once onDestroy has cleared that map, queries fall back to empty results and updates
 * are dropped.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service
        implements CacheListener {

    /* Constants */
    static final String PREFS_NAME = "AudioCacheService";
    /**
     * Prefix for one boolean preference per cache name. For a cache named songs the key is
     * notfound_songs. markNotFound sets it, and mergeCache reads it to skip names already found
     * missing or already merged away.
     */
    static final String PREF_NOT_FOUND = "notfound_";

    /* Variables */
    private String currentFile = "";
    /**
     * Name of a cache to load once the current save has an outcome. The saver receiver starts that
     * load on SAVED, CANCELLED or ERROR, and loadCache clears the name when it loads it directly.
     */
    private String pendingFile = "";
    /**
     * URIs of downloads this service started or saw start. The set is created lazily and reset to
     * null when emptied, so every reader must allow for null. Whether a URI is in the set decides
     * if its result gives back a download slot.
     */
    private Set<String> queuedDownloads;
    /**
     * Given to every map this service creates or adopts. A successful delete broadcasts DELETED
     * with the key and path. A failed delete broadcasts ERROR with a formatted message that names
     * the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback =
            new AudioCacheMap.DeleteCallback() {
                @Override
                public void onDelete(String key, String path, boolean success) {
                    if (success) {
                        broadcastDeleted(key, path);
                        //noinspection UnnecessaryReturnStatement
                        return;
                    }

                    // Failure, broadcast ERROR
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            };

    /**
     * Field initializers run in declaration order, so deleteCallback already exists when this map
     * is built. The map is replaced by switchCache and by the merge branch of the loader receiver,
     * and set to null in onDestroy, so every user checks it for null first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
    /**
     * Installed as the statusListener of each map used here. Every status change stamps
     * lastModifiedTime, which makes hasUnsavedChanges true until a later SAVED result. It then
     * broadcasts STATUS_CHANGE with the state's enum name and the key, and finally forwards the
     * change to statusListener when one is set.
     */
    private CacheListener.StatusListener statusBroadcaster = new CacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastModifiedTime = System.currentTimeMillis();

            // Broadcast
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.dorvano.the.nature.healing.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.dorvano.the.nature.healing.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.dorvano.the.nature.healing.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcastIntent);

            if (statusListener != null) {
                // Forward to listener
                statusListener.onStatusChanged(key, status);
            }
        }
    };
    private StatusListener statusListener;
    // Receivers
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    // When the most recent change was made to the cache
    private long lastModifiedTime;
    // When the cache was last saved
    private long lastSavedTime;
    /**
     * Cache file whose save is in flight, or empty when none is. startSave ignores a second save
     * of the same name, and the saver receiver acts only on results whose name matches this field.
     */
    private String savingFile;
    /**
     * Cache file whose plain load is in flight. loadCache ignores a repeat request for this name,
     * and the loader's CANCELLED, FILE_NOT_FOUND and ERROR results are matched against it.
     */
    private String loadingFile;
    /**
     * Download slots currently held. startDownload raises it, and releaseDownloadSlot lowers it
     * and never lets it go below 0.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and then reused, so the title, icon and flags are set only once. Later calls
     * change only the content text and progress, and a text set by one call stays until another
     * call replaces it.
     */
    private NotificationCompat.Builder notificationBuilder;
    /* Cache Maps */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Obtained in onCreate. Every broadcast sent and every receiver registered goes through this
     * manager, so the messages stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Register or unregister a cache map. If a null map is passed in, the map will be unregistered.
     * @param key The cache key
     * @param map The AudioCacheMap
     */
    public static void registerCacheMap(String key, AudioCacheMap map) {
        // If there is no cache name, skip it
        if (key == null || key.length() <= 0) {
            return;
        }

        // The registry is created on the first registration and is static, so it is shared by
        // every instance of the service. ConcurrentHashMap rejects null keys and values, and the
        // checks in this method keep both out of it.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
            //noinspection ConstantConditions
            if (cacheMaps == null) {
                return;
            }
        }

        // A non-null map replaces any map already stored under this key. For example, registering
        // two maps under the name a in turn leaves only the second one.
        if (map != null) {
            // Add or update this map
            cacheMaps.put(key, map);
            //noinspection UnnecessaryReturnStatement
            return;
        }

        // No map, so unregister it
        cacheMaps.remove(key);
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or for a name
     * with no entry. switchCache takes null as the signal to build a fresh map and start a load.
     */
    public static AudioCacheMap getCacheMap(String key) {
        // If there is no cache name, skip it
        if (key == null || key.length() <= 0) {
            return null;
        }

        if (cacheMaps == null) {
            // No cache maps
            return null;
        }

        // Check for this map
        return cacheMaps.get(key);
    }

    /**
     * Starts a save of currentFile only when some status change came after the last confirmed
     * save. It runs when the last download slot is released and when the service is destroyed.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Records in private preferences that a cache file must not be merged again. apply writes to
     * disk in the background, while the in-memory value is visible to the next read straight away.
     */
    private static void markNotFound(Context context, String cacheName) {
        // If no cache name, skip it
        if (cacheName == null || cacheName.length() <= 0) {
            return;
        }

        SharedPreferences settings =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }

        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }

        editor.putBoolean(PREF_NOT_FOUND + cacheName, true);
        editor.apply();
    }

    /**
     * Saves whatever map is current under the given name, even if that map was loaded from a
     * different file.
     */
    private void saveCache(String cacheName) {
        startSave(cacheName, cacheMap);
    }

    /**
     * Registers the map under the file name and then starts AudioCacheSaver with that name.
     * savingFile is set before the service starts, so a repeat request for the same name is
     * dropped until a result clears it. A save of a different name is not blocked and replaces
     * savingFile, so only the newer save's result is then matched.
     */
    private void startSave(String cacheName, AudioCacheMap cacheMap) {
        // If there is no cache name, skip it
        if (cacheName == null || cacheName.length() <= 0 || cacheMap == null) {
            return;
        }

        // If currently saving this cache, skip it
        if (cacheName.equals(savingFile)) {
            return;
        }

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCacheMap(cacheName, cacheMap);
        saverIntent.putExtra("com.dorvano.the.nature.healing.extra.FILENAME", cacheName);
        savingFile = cacheName;
        // On API level O and later this starts the saver as a foreground service, which must then
        // call startForeground promptly. On older levels it is a plain startService.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Starts AudioCacheLoader for the named file and records the name in loadingFile. A repeat
     * request for the same name is ignored until a loader result clears it. The current map is
     * replaced only when LOADED arrives for currentFile.
     */
    final void loadCache(String cacheName) {
        // If there is no cache name, skip it
        if (cacheName == null || cacheName.length() <= 0) {
            return;
        }

        // If currently loading this cache, skip it
        if (cacheName.equals(loadingFile)) {
            return;
        }

        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.dorvano.the.nature.healing.extra.FILENAME", cacheName);
        loadingFile = cacheName;
        startService(loaderIntent);

        // If this was pending, it is no longer
        if (cacheName.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    /**
     * Makes cacheName the current cache, setting currentFile last. It runs from selectCache and
     * again from the loader receiver on LOADED. On that second call the name is already
     * registered, so the branch that adopts an existing map is taken.
     */
    private void switchCache(String cacheName, boolean forceNewCacheMap) {
        // A map already in the registry is reused and rewired to this service's callbacks.
        // Otherwise a fresh map, holding the current entries when forceNewCacheMap is set, is used
        // until the loader delivers the file.
        AudioCacheMap switchMap = getCacheMap(cacheName);
        if (switchMap == null) {
            AudioCacheMap previousMap = cacheMap;
            cacheMap = new AudioCacheMap(deleteCallback);
            // With forceNewCacheMap the old entries are carried over. For example, entries
            // gathered before any cache was selected end up in the first cache that is selected.
            if (forceNewCacheMap && previousMap != null) {
                cacheMap.merge(previousMap);
            }
            cacheMap.statusListener = statusBroadcaster;
            // The fresh map is registered before the loader starts, so switching back to this name
            // during the load finds and reuses it.
            registerCacheMap(cacheName, cacheMap);
            loadCache(cacheName);
        } else {
            // A map in the registry may carry callbacks from another service instance, or none
            // after onDestroy detached them, so both are rewired before use.
            switchMap.deleteCallback = deleteCallback;
            switchMap.statusListener = statusBroadcaster;
            // The identity check stops a map from merging into itself, which happens when the
            // registered map is the one already in use.
            if (forceNewCacheMap && cacheMap != null && switchMap != cacheMap) {
                switchMap.merge(cacheMap);
            }

            // Now use new cache map
            cacheMap = switchMap;
        }
        currentFile = cacheName;
    }

    /**
     * Compares wall-clock stamps. lastModifiedTime comes from status changes, loads and merges,
     * and lastSavedTime from a matched SAVED result. Both start at 0, so nothing counts as changed
     * until the first status change.
     */
    private boolean hasUnsavedChanges() {
        return (lastModifiedTime > lastSavedTime);
    }

    /**
     * ArraySet keeps one copy of each URI, so a URI added both by startDownload and by the
     * DOWNLOADING broadcast is stored once and removed once.
     */
    private void addQueuedDownload(String fromUri) {
        if (queuedDownloads == null) {
            queuedDownloads = new ArraySet<>();
        }

        queuedDownloads.add(fromUri);
    }

    /**
     * Gives back one download slot. The counter is clamped to 0, so extra releases cannot push it
     * negative: two slots and three releases give 1, 0, 0, and the save and stopForeground run on
     * the second and third release.
     */
    private void releaseDownloadSlot() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            // Passing true also removes the notification, so the progress display disappears with
            // the last download.
            stopForeground(true);
        }
    }

    /**
     * The channel id audio_cache matches the channel created in onCreate on API level O and later.
     * setOnlyAlertOnce keeps repeated progress updates silent after the first one.
     */
    private NotificationCompat.Builder buildDownloadNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The manager must exist before the receivers below are registered and before any status
        // change is broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API level O onward. Low importance, secret
        // lockscreen visibility and no badge, lights or vibration keep the download notification
        // quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Only create a new cache map if it has not been set yet
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // The field initializer has normally built a map already, so a new one replaces only a
            // null map or the shared EMPTY instance.
            cacheMap = new AudioCacheMap(deleteCallback);
        }

        // Wiring statusBroadcaster here makes status changes on the starting map broadcast and
        // count as unsaved changes.
        cacheMap.statusListener = statusBroadcaster;

        // Register for broadcasts
        if (downloaderReceiver == null) {
            // An intent matches a filter only if every category it carries is listed, so
            // CATEGORY_DEFAULT is added here as it is on the broadcasts this service sends.
            IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dorvano.the.nature.healing.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dorvano.the.nature.healing.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dorvano.the.nature.healing.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dorvano.the.nature.healing.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dorvano.the.nature.healing.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dorvano.the.nature.healing.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing savingFile at registration means no stale name can block the first
                // save.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dorvano.the.nature.healing.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dorvano.the.nature.healing.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dorvano.the.nature.healing.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Clearing loadingFile at registration means no stale name can block the first
                // load.
                loadingFile = "";
            }
        }

        // Receives results from AudioCacheUpdater, which records downloads that finished for
        // caches other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dorvano.the.nature.healing.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dorvano.the.nature.healing.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * savingFile is cleared before the final save, so that save is not skipped even if one for the
     * same name was in flight. Its result arrives after the receivers are gone and goes unhandled.
     * The map's callbacks are then detached, because the static registry may keep the map alive
     * after the service ends.
     */
    @Override
    public void onDestroy() {
        // Unregister broadcast receiver(s)
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save latest changes
        saveIfChanged();

        // Clear objects
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        // Super
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Super
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. Every path returns START_NOT_STICKY, so the system does not
     * recreate the service after killing it unless new start commands arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.dorvano.the.nature.healing.AudioCache.action.START")) {
            // This just starts the service, but doesn't actually do anything
            return START_NOT_STICKY;
        }
        if (action.equals("com.dorvano.the.nature.healing.AudioCache.action.SAVE_CACHE")) {
            // Save the cache
            String saveFileName = intent.getStringExtra("com.dorvano.the.nature.healing.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If that is empty too, the
            // name stays null or empty and startSave ignores it.
            if (saveFileName == null
                    || saveFileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    saveFileName = currentFile;
                }
            }
            // With ONLY_IF_CHANGED the save is skipped when no status change has happened since
            // the last SAVED result.
            if (intent.getBooleanExtra("com.dorvano.the.nature.healing.extra.ONLY_IF_CHANGED", false)) {
                // Only save if it has changed
                if (hasUnsavedChanges()) {
                    saveCache(saveFileName);
                }
            } else {
                // Save
                saveCache(saveFileName);
            }
        } else if (action.equals("com.dorvano.the.nature.healing.AudioCache.action.LOAD_CACHE")) {
            // Load a different cache
            String loadFileName = intent.getStringExtra("com.dorvano.the.nature.healing.extra.FILENAME");
            if (loadFileName == null
                    || loadFileName.length() == 0) {
                // As with saving, an empty name falls back to currentFile, and loadCache ignores a
                // name that stays empty.
                if (currentFile != null && currentFile.length() > 0) {
                    loadFileName = currentFile;
                }
            }
            loadCache(loadFileName);
        } else if (action.equals("com.dorvano.the.nature.healing.AudioCache.action.SET_ITEM")) {
            // Nothing to do here
        } else if (action.equals("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD")) {
            // Download a file
            String fromUri = intent.getStringExtra("com.dorvano.the.nature.healing.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dorvano.the.nature.healing.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", false);
            // Missing flags default to false, and a missing autoplay intent is null, which
            // startDownload accepts.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.dorvano.the.nature.healing.AudioCache.action.DELETE")) {
            // Delete a file
            String fromUri = intent.getStringExtra("com.dorvano.the.nature.healing.extra.FROM_URI");

            deleteCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Super
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Announces a finished download under this service's own action. It is used both for entries
     * of the current cache and for entries the updater recorded in another cache.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        // Broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dorvano.the.nature.healing.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.dorvano.the.nature.healing.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        // Broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dorvano.the.nature.healing.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.dorvano.the.nature.healing.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        // Broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dorvano.the.nature.healing.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dorvano.the.nature.healing.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        // Broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dorvano.the.nature.healing.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dorvano.the.nature.healing.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends ERROR carrying both the message and the file key. broadcastError sends the same action
     * with an empty FILE and no message, for cases with no file to name.
     */
    final void broadcastErrorMessage(String filename, String message) {
        // Broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dorvano.the.nature.healing.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dorvano.the.nature.healing.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.dorvano.the.nature.healing.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastError() {
        // Broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dorvano.the.nature.healing.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dorvano.the.nature.healing.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Falls back to CacheItem.empty() once onDestroy has cleared the map.
     */
    @Override
    public CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }

        return CacheItem.empty();
    }

    public final void setItemValue(String key, int value) {
        if (cacheMap != null) {
            cacheMap.setItemValue(key, value);
        }
    }

    /**
     * The change goes through the map's statusListener, so it broadcasts STATUS_CHANGE and counts
     * as an unsaved change.
     */
    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public boolean queueDownload(String key) {
        // Starts a download with no overwrite and no autoplay. The result is startDownload's,
        // which is also true when the URI is already queued or already on disk.
        return startDownload(key, false, false, null);
    }

    /**
     * Sends CANCEL to FileDownloader only for entries that are QUEUED or DOWNLOADING. Any other
     * state, or an unknown key, is ignored. The slot is given back later by the CANCELLED
     * broadcast, not here.
     */
    @Override
    public void cancelDownload(final String key) {
        if (cacheMap == null) {
            return;
        }

        // If there is no key, skip it
        if (key == null || key.length() <= 0) {
            return;
        }

        // Stop the download
        final CacheItem.CacheState state = cacheMap.getStatus(key);
        if (state == CacheItem.CacheState.QUEUED
                || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent(
                    "com.dorvano.the.nature.healing.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", key);
            intent.putExtra("com.dorvano.the.nature.healing.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.dorvano.the.nature.healing.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    /**
     * Returns true when the URI is already queued, already on disk, or handed to FileDownloader.
     * Returns false when there is no map, no URI, or CacheSettings reports the cache unavailable.
     */
    public final boolean startDownload(String fromUri,
                                      boolean overwrite,
                                      boolean autoplay,
                                      PendingIntent autoplayIntent) {
        /*
         * Only start a download if this is not already in the process of downloading.
         */
        if (isQueued(fromUri)) {
            return true;
        }

        final Notification notification =
                buildDownloadNotification()
                        .setContentText("")
                        .build();
        // Each counted download holds one slot. The receivers release it on DOWNLOADED, CANCELLED,
        // ERROR or an updater result, and the last release saves the map and leaves the
        // foreground. The notification is shown before the checks below, and each early return
        // releases the slot again.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        // If there is no cache map, skip it
        if (cacheMap == null) {
            releaseDownloadSlot();
            return false;
        }

        // If there is no key, skip it
        if (fromUri == null || fromUri.length() <= 0) {
            releaseDownloadSlot();
            return false;
        }

        // Without overwrite, an entry marked downloaded whose file still exists is set READY and
        // announced as ALREADY_IN_CACHE instead of being fetched again. If the file is gone, the
        // download goes ahead and sets a new path.
        if (!overwrite) {
            if (cacheMap.isDownloaded(fromUri)) {
                String path = cacheMap.getPath(fromUri);
                if (new File(path).exists()) {
                    // File is already there, mark it as ready
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

                    // Broadcast
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dorvano.the.nature.healing.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.dorvano.the.nature.healing.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    releaseDownloadSlot();
                    return true;
                }
            }
        }

        // This check comes after the cache hit, so an entry already on disk is reported even when
        // it fails.
        if (!CacheSettings.isCacheAvailable()) {
            releaseDownloadSlot();
            return false;
        }

        // Mark this item as queued
        cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

        // Ensure the cache directory exists
        //noinspection ResultOfMethodCallIgnored
        new File(cacheMap.getDirectory()).mkdirs();

        // Get permanent output path
        String outputFile = cacheMap.createOutputPath(fromUri);

        // Update path
        cacheMap.setPath(fromUri, outputFile);

        // Create Intent to send
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", fromUri);
        // toPath is read back from the map rather than taken from outputFile, so the downloader
        // gets whatever setPath stored for the key.
        String toPath = cacheMap.getPath(fromUri);
        intent.putExtra("com.dorvano.the.nature.healing.extra.TO_PATH", toPath);
        intent.putExtra("com.dorvano.the.nature.healing.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.dorvano.the.nature.healing.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.dorvano.the.nature.healing.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            // Allow the downloader to autoplay when done
            intent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The caller's overwrite flag governs only the cache-hit check above, and the downloader
        // is given OVERWRITE false.
        intent.putExtra("com.dorvano.the.nature.healing.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimes = new ArrayList<>();
        unacceptableMimes.add("text/html");
        intent.putStringArrayListExtra("com.dorvano.the.nature.healing.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);

        // Start the download
        startService(intent);

        // Track it as queued
        addQueuedDownload(fromUri);
        return true;
    }

    /**
     * Returns true when the entry is marked downloaded and its path is empty, names a missing
     * file, or names a file handed to FileDeleteTask. For a missing file the entry is reset to not
     * downloaded and READY at once. Returns false with no map, no key, the cache unavailable, or
     * an entry not marked downloaded.
     */
    @Override
    public boolean deleteCache(final String key) {
        if (cacheMap != null) {
            // If there is no key, skip it
            if (key == null || key.length() <= 0) {
                return false;
            }

            if (!CacheSettings.isCacheAvailable()) {
                return false;
            }

            // Look up this entry
            if (cacheMap.isDownloaded(key)) {
                final String path = cacheMap.getPath(key);

                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The entry changes only inside the callback and only on success, so a
                        // failed delete leaves it marked downloaded. The method returns true
                        // without depending on that outcome.
                        FileDeleteTask task =
                                new FileDeleteTask(
                                        new FileDeleteTask.DeleteResultCallback() {
                                            @Override
                                            public void onResult(boolean success) {
                                                // Done callback
                                                if (success) {
                                                    // Update entry
                                                    cacheMap.setDownloaded(key, false);
                                                    // Status is set after setDownloaded, so listeners
                                                    // told of the change see the entry already marked
                                                    // not downloaded.
                                                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                                    broadcastDeleted(key, path);
                                                    //noinspection UnnecessaryReturnStatement
                                                    return;
                                                }

                                                // Failure, broadcast ERROR
                                                broadcastErrorMessage(
                                                        key, getString(R.string.unable_to_delete_file, path));
                                            }
                                        });
                        task.execute(path);
                        return true;
                    }

                    // File does not exist, so was deleted already somehow.
                    // Update entry
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                }

                return true;
            }

            return false;
        }
        return false;
    }

    @Override
    public boolean contains(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }

        return false;
    }

    @Override
    public boolean isDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }

        return false;
    }

    /**
     * Returns an empty string, not null, once the map is cleared. With a map present, the map's
     * own result is returned unchanged.
     */
    @Override
    public String getPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }

        return "";
    }

    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Null-safe membership test. It is false for every URI while the set is null, before any
     * download is queued or after the set empties.
     */
    final boolean isQueued(String fromUri) {
        return (queuedDownloads != null
                && fromUri != null
                && queuedDownloads.contains(fromUri));
    }

    /**
     * Loads another cache file with MERGE_AND_DELETE, so the loader receiver folds it into the
     * current map and deletes the file. Names already marked not found and the current cache are
     * skipped. The name must not be null, because its length is read first.
     */
    @Override
    public void mergeCache(String cacheName) {
        // If there is no cache name, skip it
        if (cacheName.length() <= 0) {
            return;
        }

        boolean notFound = false;
        if (cacheName.length() > 0) {
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (settings != null) {
                notFound = settings.getBoolean(PREF_NOT_FOUND + cacheName, false);
            }
        }

        if (notFound) {
            // We already know this file doesn't exist
            return;
        }

        if (cacheName.equals(currentFile)) {
            // Can't merge current cache with itself
            return;
        }

        // Load the cache to merge it
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.dorvano.the.nature.healing.extra.FILENAME", cacheName);
        loaderIntent.putExtra("com.dorvano.the.nature.healing.extra.MERGE_AND_DELETE", true);
        startService(loaderIntent);
    }

    /**
     * With a current cache, its map is registered and saved first, and then the requested cache is
     * switched in without carrying entries over. With no current cache yet, the entries in hand
     * move into the requested cache. With no map at all, only the switch runs.
     */
    @Override
    public void selectCache(String cacheName) {
        // If there is no cache name, skip it
        if (cacheName.length() <= 0) {
            return;
        }

        if (cacheMap != null) {
            // Prevent duplicates
            if (cacheName.equals(currentFile)) {
                // Already using this cache
                return;
            }

            if (currentFile == null || currentFile.length() <= 0) {
                // No current cache yet, keep its entries in the requested one
                switchCache(cacheName, true);
                return;
            }

            // Save current cache
            registerCacheMap(currentFile, cacheMap);
            saveCache(currentFile);
        }

        // Load requested cache
        switchCache(cacheName, false);
    }

    /**
     * Handles FileDownloader results. A broadcast counts for this cache when its
     * AUDIO_CACHE_FILENAME equals currentFile. Otherwise DOWNLOADING, PROGRESS, CANCELLED and
     * ERROR are acted on only when the current map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Determine if this is for current cache name
            final String dlCache = intent.getStringExtra("com.dorvano.the.nature.healing.extra.AUDIO_CACHE_FILENAME");
            // currentFile is compared when the broadcast arrives, so if the cache was switched
            // during the download, its results are treated as belonging to another cache.
            final boolean isCurrentCache = (dlCache != null && dlCache.equals(currentFile));

            // This branch does not return, but none of the action checks after it match
            // DOWNLOADING, so nothing else runs for it.
            if ("com.dorvano.the.nature.healing.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                /* download started */
                String fromUri = intent.getStringExtra("com.dorvano.the.nature.healing.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    // Skip
                    return;
                }

                // Allow updating current cache name
                if (!isCurrentCache) {
                    if (!cacheMap.contains(fromUri)) {
                        // Skip
                        return;
                    }
                }

                String toPath = intent.getStringExtra("com.dorvano.the.nature.healing.extra.TO_PATH");
                // The status is set first and then the URI is queued, so its later DOWNLOADED,
                // CANCELLED or ERROR result gives back a slot. ArraySet keeps one copy if
                // startDownload already added the URI.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                // Add to the queue, if this is not already there
                addQueuedDownload(fromUri);

                // Broadcast
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dorvano.the.nature.healing.AudioCache.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.dorvano.the.nature.healing.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

            // Two parts run independently. The first updates the current map when the broadcast is
            // for the current cache or the map holds the URI. The second asks AudioCacheUpdater to
            // record the download in another cache's file. A download for another cache whose URI
            // is also in the current map runs both.
            if ("com.dorvano.the.nature.healing.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                /* download success */
                String fromUri = intent.getStringExtra("com.dorvano.the.nature.healing.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    // Skip
                    return;
                }

                if (isCurrentCache || cacheMap.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.dorvano.the.nature.healing.extra.TO_PATH");

                    // Mark as downloaded
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                    // Autoplay fires here for downloads recorded in the current map. For other
                    // caches the autoplay extras are also copied to the updater, whose SAVED
                    // result sends them.
                    if (intent.getBooleanExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, and the download still
                                // counts as finished.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Only downloads of the current cache or queued here hold a slot
                    boolean mustUpdateCache = isCurrentCache || isQueued(fromUri);
                    // mustUpdateCache is computed before the URI leaves the queue, because
                    // isQueued would be false afterward. The set goes back to null when empty,
                    // matching its lazy creation in addQueuedDownload.
                    if (queuedDownloads != null) {
                        queuedDownloads.remove(fromUri);
                        if (queuedDownloads.isEmpty()) {
                            queuedDownloads = null;
                        }
                    }

                    // Broadcast
                    broadcastDownloaded(fromUri, toPath);

                    // This release may be the last one. If so, it saves the map with this entry
                    // marked downloaded and leaves the foreground.
                    if (mustUpdateCache) {
                        releaseDownloadSlot();
                    }
                }

                // When the current map does not hold the URI, the URI is still queued at this
                // point, so the updater's SAVED, CANCELLED or ERROR result gives back its slot.
                if (!isCurrentCache) {
                    // Let the updater record the download in the other cache
                    String toPath = intent.getStringExtra("com.dorvano.the.nature.healing.extra.TO_PATH");
                    if ((dlCache == null || dlCache.isEmpty())
                            || (fromUri == null || fromUri.isEmpty())
                            || (toPath == null || toPath.isEmpty())) {
                        // Invalid parameters
                        return;
                    }

                    Intent updaterIntent = new Intent(
                            "com.dorvano.the.nature.healing.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // Copies autoplay Extras, if any
                        updaterIntent.putExtras(intent.getExtras());
                    }
                    // putExtras copied every extra of the downloader broadcast, including AUTOPLAY
                    // and AUTOPLAY_INTENT, and these three puts come after it so their cache name,
                    // key and path take precedence.
                    updaterIntent.putExtra("com.dorvano.the.nature.healing.extra.AUDIO_CACHE_FILENAME", dlCache);
                    updaterIntent.putExtra("com.dorvano.the.nature.healing.extra.KEY", fromUri);
                    updaterIntent.putExtra("com.dorvano.the.nature.healing.extra.PATH", toPath);
                    // Started as a foreground service, in the same way as the saver.
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
                return;
            }

            if ("com.dorvano.the.nature.healing.FileDownloader.broadcast.PROGRESS".equals(action)) {
                /* download progress */
                String fromUri = intent.getStringExtra("com.dorvano.the.nature.healing.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    // Skip
                    return;
                }

                // Allow updating current cache name
                if (!isCurrentCache) {
                    if (!cacheMap.contains(fromUri)) {
                        // Skip
                        return;
                    }
                }

                long progressBytes = intent.getLongExtra("com.dorvano.the.nature.healing.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.dorvano.the.nature.healing.extra.TOTAL_BYTES", 0);
                String contentText = "";
                String toPath = intent.getStringExtra("com.dorvano.the.nature.healing.extra.TO_PATH");
                // The notification text is the last path segment. For /data/cache/song.mp3 the
                // last slash is found and song.mp3 remains. With no slash a backslash is tried,
                // and a path with neither is shown whole.
                if (toPath != null) {
                    // Extract filename from path
                    String filename = toPath;
                    int index = filename.lastIndexOf('/');
                    if (index < 0) {
                        index = filename.lastIndexOf('\\');
                    }
                    if (index >= 0) {
                        filename = filename.substring(index + 1);
                    }
                    contentText = filename;
                }

                final Notification notification =
                        buildDownloadNotification()
                                .setContentText(contentText)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                // Using the same id as startForeground updates the foreground notification in
                // place instead of adding a second one.
                notificationManager.notify(
                        R.id.audio_download_notification,
                        notification);
                return;
            }

            // The status changes whenever the map holds the URI, but a slot is given back only for
            // the current cache or a queued URI, the same rule DOWNLOADED uses.
            if ("com.dorvano.the.nature.healing.FileDownloader.broadcast.CANCELLED".equals(action)) {
                /* download cancelled */
                String fromUri = intent.getStringExtra("com.dorvano.the.nature.healing.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    // Skip
                    return;
                }

                // Allow updating current cache name
                if (!isCurrentCache) {
                    if (!cacheMap.contains(fromUri)) {
                        // Skip
                        return;
                    }
                }

                // Mark as cancelled
                cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                // Only downloads of the current cache or queued here hold a slot
                if (!isCurrentCache) {
                    if (!isQueued(fromUri)) {
                        // Skip
                        return;
                    }
                }

                if (queuedDownloads != null) {
                    queuedDownloads.remove(fromUri);
                    if (queuedDownloads.isEmpty()) {
                        queuedDownloads = null;
                    }
                }

                releaseDownloadSlot();
                return;
            }

            if ("com.dorvano.the.nature.healing.FileDownloader.broadcast.ERROR".equals(action)) {
                /* download error */
                String fromUri = intent.getStringExtra("com.dorvano.the.nature.healing.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    // Skip
                    return;
                }

                // Allow updating current cache name
                if (!isCurrentCache) {
                    if (!cacheMap.contains(fromUri)) {
                        // Skip
                        return;
                    }
                }

                // Mark as failed
                cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                // Notify
                String error = intent.getStringExtra("com.dorvano.the.nature.healing.extra.ERROR_MESSAGE");
                // A non-empty message from the downloader selects an ERROR broadcast built here.
                // Otherwise broadcastError sends one with an empty FILE.
                if (error != null && error.length() > 0) {
                    // Broadcast specific message
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dorvano.the.nature.healing.AudioCache.broadcast.ERROR");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dorvano.the.nature.healing.extra.FILE", error);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    // Broadcast generic message
                    broadcastError();
                }

                // Only downloads of the current cache or queued here hold a slot
                if (!isCurrentCache) {
                    // The ERROR status is already set above. Only the slot release depends on the
                    // URI being for the current cache or queued.
                    if (!isQueued(fromUri)) {
                        // Skip
                        return;
                    }
                }

                if (queuedDownloads != null) {
                    queuedDownloads.remove(fromUri);
                    if (queuedDownloads.isEmpty()) {
                        queuedDownloads = null;
                    }
                }

                releaseDownloadSlot();
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads written into another cache's file. Only URIs
     * still in queuedDownloads hold a slot, so only those give one back. SAVED also broadcasts
     * DOWNLOADED, whether or not the URI was queued.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dorvano.the.nature.healing.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Saved entry
                String fromUri = intent.getStringExtra("com.dorvano.the.nature.healing.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    // Skip
                    return;
                }

                String toPath = intent.getStringExtra("com.dorvano.the.nature.healing.extra.PATH");

                /* Autoplay after all cache file updates */
                if (intent.getBooleanExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", false)) {
                    // These extras reach the updater through the putExtras copy in the downloader
                    // receiver, so autoplay for other caches fires only once the update is saved.
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }

                // Only downloads queued here hold a slot
                if (!isQueued(fromUri)) {
                    // Still broadcast
                    broadcastDownloaded(fromUri, toPath);
                    return;
                }

                if (queuedDownloads != null) {
                    queuedDownloads.remove(fromUri);
                    if (queuedDownloads.isEmpty()) {
                        queuedDownloads = null;
                    }
                }

                // Notify
                broadcastDownloaded(fromUri, toPath);
                releaseDownloadSlot();
                return;
            }

            // A cancelled or failed update sends no broadcast here. Only queue membership and the
            // slot count change.
            if ("com.dorvano.the.nature.healing.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Saving was cancelled
                String fromUri = intent.getStringExtra("com.dorvano.the.nature.healing.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    // Skip
                    return;
                }

                // Only downloads queued here hold a slot
                if (!isQueued(fromUri)) {
                    // Skip
                    return;
                }

                if (queuedDownloads != null) {
                    queuedDownloads.remove(fromUri);
                    if (queuedDownloads.isEmpty()) {
                        queuedDownloads = null;
                    }
                }

                releaseDownloadSlot();
                return;
            }

            if ("com.dorvano.the.nature.healing.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Saving failed
                String fromUri = intent.getStringExtra("com.dorvano.the.nature.healing.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    // Skip
                    return;
                }

                // Only downloads queued here hold a slot
                if (!isQueued(fromUri)) {
                    // Skip
                    return;
                }

                if (queuedDownloads != null) {
                    queuedDownloads.remove(fromUri);
                    if (queuedDownloads.isEmpty()) {
                        queuedDownloads = null;
                    }
                }

                releaseDownloadSlot();
            }
        }
    }

    /**
     * Results are matched to savingFile by name, and a result for any other name, such as an older
     * save that startSave superseded, is ignored. Each matched result clears savingFile and then
     * starts the pending load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dorvano.the.nature.healing.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Saved
                String filename = intent.getStringExtra("com.dorvano.the.nature.healing.extra.FILENAME");
                if (filename != null
                        && filename.equals(savingFile)) {
                    // Set timestamp
                    lastSavedTime = System.currentTimeMillis();
                    // Broadcast
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dorvano.the.nature.healing.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dorvano.the.nature.healing.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFile = "";
                    // A load that was waiting on the save starts once the save has any outcome.
                    // CANCELLED and ERROR below start it too.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // Now it's time to load the cache
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }

            if ("com.dorvano.the.nature.healing.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Saving was cancelled
                String filename = intent.getStringExtra("com.dorvano.the.nature.healing.extra.FILENAME");
                if (filename != null
                        && filename.equals(savingFile)) {
                    // Broadcast
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // Now it's time to load the cache
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }

            if ("com.dorvano.the.nature.healing.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Saving failed
                String filename = intent.getStringExtra("com.dorvano.the.nature.healing.extra.FILENAME");
                if (filename != null
                        && filename.equals(savingFile)) {
                    // Broadcast
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // Now it's time to load the cache
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. With MERGE_AND_DELETE the loaded file is merged into the
     * current cache. Otherwise a LOADED result for currentFile switches that map in. Other
     * failures are reported only for the name in loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dorvano.the.nature.healing.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Loaded
                String filename = intent.getStringExtra("com.dorvano.the.nature.healing.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    // Skip
                    return;
                }
                if (intent.getBooleanExtra("com.dorvano.the.nature.healing.extra.MERGE_AND_DELETE", false)) {
                    boolean merged = false;

                    // The loaded cache map becomes the current cache map
                    if (filename.length() > 0
                            && !filename.equals(currentFile)) {
                        // Merging uses the map registered under the loaded file's name. If none is
                        // registered, nothing is merged and LOADED is not broadcast.
                        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                        if (map != null) {
                            // Update current to reflect this new default map
                            if (map != null) {
                                // The loaded map takes over. It gets this service's callbacks,
                                // absorbs the current entries and is registered under currentFile,
                                // so the next save of currentFile writes the combined entries.
                                map.deleteCallback = deleteCallback;
                                map.statusListener = statusBroadcaster;

                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;

                                // Use this merged map as the new default for this
                                AudioCacheService.registerCacheMap(currentFile, cacheMap);
                            }

                            // Delete old file
                            File file = getFileStreamPath(filename);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, so only a file there is deleted. The empty callback
                            // ignores the outcome of the delete.
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask task = new FileDeleteTask(
                                        new FileDeleteTask.DeleteResultCallback() {
                                            @Override
                                            public void onResult(boolean result) {
                                            }
                                        }
                                );
                                task.execute(path);
                            }

                            // Mark as not found
                            markNotFound(AudioCacheService.this, filename);

                            // Remove the references to old cache entry
                            if (filename != null && filename.length() > 0) {
                                // Marking the name not found and removing its registry entry stop
                                // mergeCache from loading it again and stop getCacheMap from
                                // returning the map that was merged away.
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }

                            merged = true;
                        }
                    }

                    if (merged) {
                        // Set timestamp, or else changes will not be saved
                        lastModifiedTime = System.currentTimeMillis();

                        // Broadcast
                        broadcastLoaded(filename);
                    }
                    // A merge load returns here whatever its outcome, so it never touches
                    // loadingFile or the current-cache path below.
                    return;
                }

                // A LOADED result for a file that is no longer current is dropped, so a switch
                // made during the load takes precedence. switchCache with forceNewCacheMap adopts
                // the registered map and merges into it the entries gathered while loading.
                if (filename.equals(currentFile)) {
                    // Finished loading cache
                    // Ensure it is selected
                    switchCache(filename, true);

                    if (filename.equals(pendingFile)) {
                        // This was pending and is no longer
                        pendingFile = "";
                    }

                    // Set timestamp, or else changes will not be saved
                    lastModifiedTime = System.currentTimeMillis();

                    // Broadcast
                    broadcastLoaded(filename);
                    loadingFile = "";
                }
                return;
            }

            if ("com.dorvano.the.nature.healing.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Loading was cancelled
                String filename = intent.getStringExtra("com.dorvano.the.nature.healing.extra.FILENAME");
                if (filename != null
                        && filename.equals(loadingFile)) {
                    // Broadcast
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
                return;
            }

            if ("com.dorvano.the.nature.healing.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // No file, so this is an empty cache
                String filename = intent.getStringExtra("com.dorvano.the.nature.healing.extra.FILENAME");
                if (intent.getBooleanExtra("com.dorvano.the.nature.healing.extra.MERGE_AND_DELETE", false)) {
                    // Mark as not found, so it won't be merged again
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                // For a plain load, a missing file is reported as the generic ERROR. The empty map
                // that switchCache installed stays in use as the cache's contents.
                if (filename != null
                        && filename.equals(loadingFile)) {
                    // Broadcast
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }

            if ("com.dorvano.the.nature.healing.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Loading failed
                String filename = intent.getStringExtra("com.dorvano.the.nature.healing.extra.FILENAME");
                // Errors in merge loads are dropped without a broadcast or a not-found mark, so a
                // later mergeCache of the same name tries again.
                if (intent.getBooleanExtra("com.dorvano.the.nature.healing.extra.MERGE_AND_DELETE", false)) {
                    return;
                }

                if (filename != null
                        && filename.equals(loadingFile)) {
                    // Broadcast
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }
}
