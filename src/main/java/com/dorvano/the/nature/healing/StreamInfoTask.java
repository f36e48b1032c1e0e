package com.dorvano.the.nature.healing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the status of a live stream from its SHOUTcast (v1) server: the page "7.html" beside the
 * stream's URL (for "http://host:port/Station/;" it is "http://host:port/Station/7.html"), whose body
 * is "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * <p>
 * On success the listener gets {@link TrackLoadListener#onShoutcastInfo} with the status. On failure
 * it gets {@link TrackLoadListener#onError} with the stream URL and one of these codes, then
 * {@code onShoutcastInfo(ShoutcastInfo.empty())}:
 * <ul>
 * <li>-1: the page came back but is not a status line;</li>
 * <li>-2: the server could not be reached or the connection failed;</li>
 * <li>-3: the server answered with an HTTP error status;</li>
 * <li>-4: the stream URL is not an http(s) URL a status page can be found beside.</li>
 * </ul>
 * For -1 and -3 the server answered about this stream, so the screens keep the URL and do not ask
 * again; -2 and -4 they ignore.
 */
final class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    private static final int ERROR_BAD_PAGE = -1;
    private static final int ERROR_CONNECTION = -2;
    private static final int ERROR_HTTP_STATUS = -3;
    private static final int ERROR_BAD_URL = -4;

    /**
     * Receives the status of the stream, on the main thread.
     */
    interface TrackLoadListener {

        /**
         * @param info the stream's status; {@link ShoutcastInfo#empty()} after a failure
         */
        void onShoutcastInfo(ShoutcastInfo info);

        /**
         * Called before {@code onShoutcastInfo(ShoutcastInfo.empty())} when the lookup failed.
         *
         * @param url  the stream URL the lookup was for
         * @param code one of the failure codes listed on {@link StreamInfoTask}
         */
        default void onError(String url, int code) {
        }
    }

    private final TrackLoadListener listener;
    private String url;
    private int error;

    StreamInfoTask(TrackLoadListener listener) {

        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {

        // Kept in a field so onPostExecute can pass the stream URL to onError.
        url = params[0];
        URL statusUrl;
        try {
            statusUrl = new URL(new URL(url), "7.html");
        } catch (MalformedURLException e) {
            error = ERROR_BAD_URL;
            return null;
        }
        // Only http and https yield an HttpURLConnection for the cast below; other schemes count
        // as ERROR_BAD_URL.
        if (!"http".equals(statusUrl.getProtocol()) && !"https".equals(statusUrl.getProtocol())) {
            error = ERROR_BAD_URL;
            return null;
        }
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            try {
                // 15 s for connecting and 15 s for each read, so a silent server cannot hold the
                // task indefinitely.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // A SHOUTcast v1 server answers a client that is not a browser with the stream
                // itself instead of the page.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Any 4xx or 5xx answer counts as ERROR_HTTP_STATUS and its body is not read.
                if (connection.getResponseCode() >= 400) {
                    error = ERROR_HTTP_STATUS;
                    return null;
                }
                page = read(connection.getInputStream());
            } finally {
                // Runs on every path out of the try, including the early return for an error
                // status.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Covers timeouts and failed reads as well as refused connections.
            error = ERROR_CONNECTION;
            return null;
        }
        ShoutcastInfo info = parse(page);
        if (info == null)
            error = ERROR_BAD_PAGE;
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {

        // null marks a failure; error was set on that same path in doInBackground.
        if (info == null) {
            listener.onError(url, error);
            info = ShoutcastInfo.empty();
        }
        listener.onShoutcastInfo(info);
    }

    private static String read(InputStream in) throws IOException {

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            // Bytes that are not valid UTF-8 become replacement characters rather than failing.
            return out.toString("UTF-8");
        } finally {
            // Closed here so the stream is released even when a read throws.
            in.close();
        }
    }

    /**
     * Reads the status line out of the page's markup; null when it does not hold one.
     */
    private static ShoutcastInfo parse(String page) {

        // The song title is the last field and may itself contain commas.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the page is not a status line. Example:
        // "<html><body>5,1,12,100,9,128,Song, Live</body></html>" gives 5 listeners, bitrate 128
        // and name "Song, Live".
        if (fields.length < 7)
            return null;
        int[] numbers = new int[6];
        try {
            // Any non-numeric count, such as an empty field, makes the whole page ERROR_BAD_PAGE.
            for (int i = 0; i < 6; i++)
                numbers[i] = Integer.parseInt(fields[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6]);
    }
}
