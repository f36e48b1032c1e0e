package com.dorvano.the.nature.healing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP downloads for FileDownloader.
 */
public class HttpHelper {
    public interface ProgressListener {
        /**
         * How many bytes to read between progress reports.
         */
        int getUpdateThreshold();

        void setTotalBytes(long total);

        /**
         * @return true to stop the download.
         */
        boolean reportProgress(long currentBytes);
    }

    /**
     * Opens a GET connection that follows redirects.
     *
     * @param accept  The Accept header, or null.
     * @param headers More request headers, or null.
     * @return The connection with its response status checked.
     * @throws IOException when the server cannot be reached or answers with an error status.
     */
    public static HttpURLConnection openConnection(String uri, String accept, Map<String, String> headers,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        // HttpURLConnection follows redirects only within one protocol; a redirect between http
        // and https comes back as its 3xx status, which passes the check below.
        connection.setInstanceFollowRedirects(true);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // This sends the request, so the timeouts and headers must be set before it.
        int status = connection.getResponseCode();
        if (status >= 400) {
            // Closed before throwing, since the caller gets no connection to close.
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + uri);
        }
        return connection;
    }

    /**
     * Whether the response's content type, without its parameters, is one of the given types.
     */
    public static boolean connectionContainsUnacceptableMimeType(HttpURLConnection connection, Collection<String> badTypes) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        int semicolon = type.indexOf(';');
        // "audio/mpeg; charset=x" is compared as "audio/mpeg". Matching is on lower case, so
        // badTypes must hold lower-case types.
        return badTypes.contains((semicolon >= 0 ? type.substring(0, semicolon) : type).trim().toLowerCase(java.util.Locale.US));
    }

    /**
     * Writes the response body to a file, reporting the progress; stops when the listener asks to.
     * A download that stops or fails leaves no file, since FileDownloader takes an existing file
     * for a finished download.
     */
    public static void downloadToFile(HttpURLConnection connection, File dest, ProgressListener listener) throws IOException {
        // -1 when the server sends no length.
        listener.setTotalBytes(connection.getContentLengthLong());
        long done = 0;
        long reported = 0;
        // Stays null until both streams are open, so a failure to connect or to create the file
        // deletes nothing.
        File partial = null;
        byte[] buffer = new byte[16384];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
            partial = dest;
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
                done += count;
                // A report once at least the threshold has been read since the last one; with a
                // threshold of 65536 and full 16384-byte reads, every fourth read reports.
                if (done - reported >= listener.getUpdateThreshold()) {
                    reported = done;
                    if (listener.reportProgress(done)) {
                        // Leaves partial set, so the finally block deletes the unfinished file; no
                        // final report is made.
                        return;
                    }
                }
            }
            // Cleared only when the stream ended, so only a complete download keeps its file.
            partial = null;
        } finally {
            connection.disconnect();
            if (partial != null) {
                //noinspection ResultOfMethodCallIgnored
                partial.delete();
            }
        }
        // Final report after the streams are closed; its answer no longer matters.
        listener.reportProgress(done);
    }
}
