/*
 * Writes the map that AudioCacheService holds under the intent's filename to the app-private file
 * of that name, replacing its contents, then sends one local broadcast ending in SAVED or ERROR
 * with the filename.
 */
package com.dorvano.the.nature.healing;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the cache map registered under a file name to the app's private file of that name.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.dorvano.the.nature.healing.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On API 26 and later a service started with startForegroundService must call
        // startForeground soon after it starts, so this comes before any work.
        AudioCacheUpdater.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR stays set both when no map is registered under the name, in which case no file is
        // opened, and when writing fails.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.dorvano.the.nature.healing.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
