package com.dorvano.the.nature.healing;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies the track's file (an
 * asset of its playlist folder, or its downloaded file) to the shared sounds folder of that type and
 * hands it to RingtoneManager. Answers with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
    static final String PREFIX = "com.dorvano.the.nature.healing.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Any type other than alarm or notification ends up in the ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR, so a missing item, a live stream or any failure below all answer ERROR.
        String result = "ERROR";
        if (item != null && !item.type.isLiveStream()) {
            try {
                // Named after the last segment of item.uri; an existing file of that name is
                // overwritten.
                File target = new File(Environment.getExternalStoragePublicDirectory(
                        type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                                : Environment.DIRECTORY_RINGTONES),
                        new File(item.uri).getName());
                //noinspection ResultOfMethodCallIgnored
                target.getParentFile().mkdirs();
                try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[16384];
                    int count;
                    // read returns -1 at the end, and 0 cannot occur with a non-empty buffer.
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                }
                // Only reached after the copy has finished and both streams are closed.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(target));
                result = "RINGTONE_SET";
            } catch (IOException | RuntimeException e) {
                // RuntimeException is caught too, so failures from RingtoneManager also answer
                // ERROR.
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(PREFIX + result);
        // Receivers must list CATEGORY_DEFAULT in their filter, because a filter matches only if
        // it holds every category of the intent.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The track's bytes: the asset in the playlist folder, or the downloaded file in the cache.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Folder "sounds" with uri "rain.mp3" opens "sounds/rain.mp3". With a null or empty
            // folder the uri alone is the asset path.
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // Only a complete download is copied; otherwise the IOException makes the answer ERROR.
        if (cache == null || !cache.isDownloaded(item.uri)) {
            throw new IOException("Not downloaded: " + item.uri);
        }
        return new FileInputStream(cache.getPath(item.uri));
    }
}
