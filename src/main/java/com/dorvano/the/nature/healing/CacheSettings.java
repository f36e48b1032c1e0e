package com.dorvano.the.nature.healing;

import android.os.Environment;

/**
 * The cache switches: downloads are kept on external storage, and queued downloads are started
 * again automatically.
 */
public class CacheSettings {
    /**
     * A cached file counts only while the cache is enabled, which needs its storage.
     */
    public static boolean isCacheEnabled() {
        return isCacheAvailable();
    }

    /**
     * Fixed on: there is no setting that stops queued downloads from being started again.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    /**
     * False when the external storage that holds the cache is not mounted.
     */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
