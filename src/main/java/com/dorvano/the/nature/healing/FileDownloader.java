/*
 * Runs one download per queued intent on the IntentService worker thread and reports each stage as
 * a local broadcast: DOWNLOADING and PROGRESS, then DOWNLOADED, ERROR or CANCELLED. onHandleIntent
 * reads the extras, and downloadFile resolves the destination, holds a Wi-Fi lock and streams the
 * body through HttpHelper. The inner listener turns the byte counts it receives into progress
 * broadcasts. Cancel requests are caught in onStartCommand on the main thread, before they reach
 * the queue, and set the shared volatile flags that the worker checks.
 */
package com.dorvano.the.nature.healing;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Service that downloads a single file and reports its state through local broadcasts.
 *
 * To download a file, invoke the intent as follows:
 *      Intent i = new Intent(this, FileDownloader.class);
 *      i.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
 *      i.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
 *
 * To cancel the download while in progress, invoke the intent service with
 * a CANCEL action like this:
 *
 *      Intent i = new Intent(this, FileDownloader.class);
 *      i.setAction(FileDownloader.ACTION_CANCEL);
 *      i.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
 *      i.putExtra(FileDownloader.EXTRA_TIMESTAMP, timestamp);
 */
public class FileDownloader extends IntentService {
    /**
     * Listener of the download in flight; onDestroy and onStartCommand reach through it from the
     * main thread to set its cancel flag.
     */
    DownloadProgressListener progressListener;
    /**
     * Set in onCreate, and every broadcast helper uses it, so no broadcast can be sent before
     * onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the main thread writes or reads these during cancel handling while the
     * worker thread uses them; sourceUri and timestamp identify the current download so a cancel
     * request can be matched to it.
     */
    private volatile boolean cancelled;
    private volatile String sourceUri;
    private volatile long timestamp;

    public FileDownloader() {
        // The name is passed to IntentService, which uses it to label its worker thread.
        super("FileDownloader");
    }

    /**
     * Relays HttpHelper's byte counts as PROGRESS broadcasts and hands back the cancel flag that
     * the service sets.
     */
    private final class DownloadProgressListener implements HttpHelper.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;
        /**
         * Written on the main thread by onDestroy or a cancel request, and read in reportProgress
         * on the worker thread.
         */
        boolean cancelled;

        @SuppressWarnings("WeakerAccess")
        DownloadProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        /**
         * For a total of 104857600 bytes, 5% is 5242880, which is above the 2097152 floor, so
         * 5242880 is returned; for 10485760 bytes, 5% is 524288 and the floor wins; while
         * totalBytes is still 0 the result is the floor.
         */
        @Override
        public final int getUpdateThreshold() {
            // Report every 5% of the total, but at least every 2 MB
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Broadcasts nothing once cancelled; the result goes back to HttpHelper.downloadToFile and
         * is true only after cancellation.
         */
        @Override
        public final boolean reportProgress(long currentBytes) {
            if (!cancelled)
                broadcastProgress(fromUri, currentBytes, totalBytes, sourceIntent);
            return cancelled;
        }
    }

    /**
     * Returns the destination on success, or the existing file when overwrite is false, before any
     * broadcast or network work. Returns null when either path is null, or after broadcasting
     * ERROR for an IOException.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                                     Collection<String> badTypes, boolean overwrite,
                                     Intent sourceIntent) {
        if (fromUri == null || toPath == null)
            return null;

        File dest = new File(toPath);

        // A directory path gets a file name guessed from the URI; the IllegalArgumentException
        // thrown here is not an IOException, so the catch below does not handle it.
        if (dest.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                dest = new File(dest, filename);
            }
        }

        if (!overwrite && dest.exists())
            return dest;

        // The lock keeps Wi-Fi up during the transfer; if acquiring it fails, the exception is
        // only logged and the download goes ahead without it.
        WifiManager wMgr = (WifiManager)
                getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wLock =
                wMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wLock != null) {
                // With reference counting off, the single release in finally frees the lock
                // however many times it was acquired.
                wLock.setReferenceCounted(false);
                try {
                    wLock.acquire();
                } catch (UnsupportedOperationException oe) {
                    oe.printStackTrace();
                }
            }

            String effectiveUri = fromUri;
            String effectiveFilePath = dest.getAbsolutePath();

            broadcastStarted(effectiveUri, effectiveFilePath, sourceIntent);

            // A fresh listener for each download, holding its own copy of the intent, replaces the
            // field so that cancel requests reach the current transfer.
            progressListener = new DownloadProgressListener(fromUri, new Intent(sourceIntent));
            HttpURLConnection connection = HttpHelper.openConnection(
                    effectiveUri, acceptHeader, null, 30000, 60000);

            // A disallowed content type is thrown as FileNotFoundException, a subtype of
            // IOException, so it ends in the same ERROR broadcast as a connection that failed to
            // open.
            if (connection != null) {
                // Check the type of the downloaded message to make sure we didn't get an error
                if (badTypes != null && HttpHelper.connectionContainsUnacceptableMimeType(connection,
                        badTypes))
                    throw new FileNotFoundException("Unacceptable content-type.");

                HttpHelper.downloadToFile(connection, dest, progressListener);
            } else {
                throw new IOException("Unable to open connection.");
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), sourceIntent);
            return null;
        } finally {
            // Runs however the try block ends, so the lock is released on success, on error and on
            // uncaught exceptions.
            if (wLock != null && wLock.isHeld())
                wLock.release();
        }

        return dest;
    }

    /**
     * Each broadcast helper copies the triggering intent's extras first and then sets its own
     * keys, so the stage fields overwrite same-named caller values, and receivers can match a
     * broadcast to its request through the caller's other extras.
     */
    private void broadcastStarted(String fromPath, String toPath, Intent from) {
        final Intent i = new Intent();
        final String action;
        action = BROADCAST_DOWNLOADING;
        i.setAction(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (from != null) {
            i.putExtras(from.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, fromPath);
        i.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastProgress(String fromPath, long currentBytes, long totalBytes, Intent from) {
        final Intent i = new Intent();
        final String action;
        action = BROADCAST_PROGRESS;
        i.setAction(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (from != null) {
            i.putExtras(from.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, fromPath);
        i.putExtra(EXTRA_PROGRESS_BYTES, currentBytes);
        i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String fromPath, String errorMessage, Intent from) {
        final Intent i = new Intent();
        final String action;
        action = BROADCAST_ERROR;
        i.setAction(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (from != null) {
            i.putExtras(from.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, fromPath);
        i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastCancelled(String fromPath, Intent from) {
        final Intent i = new Intent();
        final String action;
        action = BROADCAST_CANCELLED;
        i.setAction(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (from != null) {
            i.putExtras(from.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, fromPath);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags cancellation, so the listener returns true from its next progress report and
        // onHandleIntent reports CANCELLED instead of DOWNLOADED.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stored in the volatile fields so onStartCommand can compare incoming cancel requests
        // with this download; a timestamp of 0 means none was given.
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so an existing file is replaced unless the caller opts out.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // For a FileDownloader object, we only do a single file download per
        // onHandleIntent() call.
        if (sourceUri == null || toPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File dest = downloadFile(sourceUri, toPath, acceptHeader, unacceptableTypes, overwrite, intent);

        // Checked after downloadFile returns, so a cancel that arrived mid-transfer produces
        // CANCELLED even if the file came back complete.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
            return;
        }

        // A null result means ERROR was already broadcast. A non-null one may be an existing file
        // kept because overwrite was false, and it is reported as DOWNLOADED without any
        // DOWNLOADING broadcast.
        if (dest != null) {
            String effectiveUri = sourceUri;
            String effectiveFilePath = dest.getAbsolutePath();
            broadcastDownloaded(effectiveUri, effectiveFilePath, intent);
        }
    }

    private void broadcastDownloaded(String fromPath, String toPath, Intent from) {
        final Intent i = new Intent();
        final String action;
        action = BROADCAST_DOWNLOADED;
        i.setAction(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (from != null) {
            i.putExtras(from.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, fromPath);
        i.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // We intercept onStartCommand() here, because in that we get a chance to process the CANCEL
        // request. If we waited for the command to go through the queue and get onHandleIntent
        // invoked, that would be too late.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // If we have valid timestamps passed by the caller and our current timestamp is
                // newer than the one sent, then skip the cancellation request for this download.
                boolean timestampOk = !(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp);

                // A null URI cancels whatever is running and an empty one matches nothing; any
                // other URI must equal the current source. stopSelf then ends the service, and
                // onDestroy sets the flags again.
                if (fromUri == null ||
                        (fromUri.length() > 0 && fromUri.equals(sourceUri) && timestampOk)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    broadcastCancelled(sourceUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, including a cancel request, is still passed to the superclass, which
        // queues it for onHandleIntent like any other.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Actions of the local broadcasts sent at each stage of a download.
     */
    public static final String ACTION_CANCEL =
            "com.dorvano.the.nature.healing.FileDownloader.action.CANCEL";

    static final String BROADCAST_PROGRESS =
            "com.dorvano.the.nature.healing.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED =
            "com.dorvano.the.nature.healing.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_ERROR =
            "com.dorvano.the.nature.healing.FileDownloader.broadcast.ERROR";
    static final String BROADCAST_DOWNLOADING =
            "com.dorvano.the.nature.healing.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_CANCELLED =
            "com.dorvano.the.nature.healing.FileDownloader.broadcast.CANCELLED";

    /**
     * Extra keys shared by requests and broadcasts; PROGRESS_BYTES, TOTAL_BYTES and ERROR_MESSAGE
     * are only set on outgoing broadcasts.
     */
    public static final String EXTRA_FROM_URI =
            "com.dorvano.the.nature.healing.extra.FROM_URI";
    public static final String EXTRA_TO_PATH =
            "com.dorvano.the.nature.healing.extra.TO_PATH";
    public static final String EXTRA_TIMESTAMP =
            "com.dorvano.the.nature.healing.extra.TIMESTAMP";
    public static final String EXTRA_ACCEPT_HEADER =
            "com.dorvano.the.nature.healing.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.dorvano.the.nature.healing.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE =
            "com.dorvano.the.nature.healing.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES =
            "com.dorvano.the.nature.healing.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES =
            "com.dorvano.the.nature.healing.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE =
            "com.dorvano.the.nature.healing.extra.ERROR_MESSAGE";
}
