/*
 * Handles SET_DOWNLOADED only: takes the map registered under the given filename, else reads it
 * from the app-private file, else starts an empty one, then marks the key downloaded at the given
 * path, writes the whole map back and broadcasts SAVED or ERROR with the key. A registered map is
 * the live one, so the change shows there before the file is written.
 */
package com.dorvano.the.nature.healing;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the cache service's current one: marks
 * the key downloaded at its path in that file's map and saves it.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.dorvano.the.nature.healing.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dorvano.the.nature.healing.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.dorvano.the.nature.healing.extra.KEY";
    static final String EXTRA_PATH = "com.dorvano.the.nature.healing.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Services started with startForegroundService must enter the foreground (API 26 and later).
     */
    static void startForeground(Service service) {
        // Below API 26 nothing is done; the notification uses the "audio_cache" channel id and a
        // resource id as its notification id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new Notification.Builder(service.getApplicationContext(), "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build();
            service.startForeground(R.id.audio_cache_notification, notification);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped with no broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    // A missing file is no error: the first finished download starts a fresh map
                    // and creates the file, while unreadable contents raise IOException and end in
                    // ERROR with nothing written.
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, path);
            map.setDownloaded(key, true);
            // The status is set last, so a status listener, if the map has one, already sees the
            // path and the downloaded flag.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
            // The download's extras (autoplay among them) go back with the result.
            broadcast.putExtras(intent);
            broadcast.setAction("com.dorvano.the.nature.healing.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException e) {
            e.printStackTrace();
            broadcast.setAction("com.dorvano.the.nature.healing.AudioCacheUpdater.broadcast.ERROR");
        }
        // The key goes out with either outcome; on ERROR it is the only extra.
        broadcast.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
