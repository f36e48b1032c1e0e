/*
 * Stand-in for the radio stations' SHOUTcast (v1) servers: a small HTTP server on this machine
 * (localhost:8765) that the stations' resource entries name. For any station Radio<N> it serves
 *   /Radio<N>/listen.pls   a PLS playlist naming the station's stream,
 *   /Radio<N>/;            the stream: silent MPEG audio,
 *   /Radio<N>/7.html       the SHOUTcast status page (listeners, status, bitrate, current song),
 *   /Radio<N>/track1.mp3   a recorded track (a short MP3 with ID3 tags).
 * Any other path, a station name not of the form Radio<N> included, is answered with 404 Not Found.
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StationServer {

    public static final int PORT = 8765;

    private static final Pattern PATH = Pattern.compile("/Radio(\\d+)/(listen\\.pls|;|7\\.html|track1\\.mp3)");
    private static final String[] SONGS = {
        "Morning Birdsong", "Rain on Leaves, Distant Thunder", "Mountain Stream", "Ocean Waves at Dusk",
        "Wind in the Pines"
    };
    /* Marks the JVM as serving: test sandboxes load this class more than once. */
    private static final String STARTED = "station.server.started";

    private StationServer() {
    }

    /** Starts the server once per JVM; later calls do nothing. Its threads are daemon threads. */
    public static synchronized void start() throws IOException {
        if (System.getProperty(STARTED) != null)
            return;
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "station-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", StationServer::handle);
        // The server's dispatcher thread takes its daemon flag from the thread that starts it.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        System.setProperty(STARTED, "true");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
            if (!m.matches()) {
                send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            int n = Integer.parseInt(m.group(1));
            String base = "http://localhost:" + PORT + "/Radio" + n + "/";
            switch (m.group(2)) {
                case "listen.pls":
                    send(exchange, 200, "audio/x-scpls", ("[playlist]\nFile1=" + base + ";\nTitle1=Radio " + n
                            + " live\nLength1=-1\nNumberOfEntries=1\nVersion=2\n").getBytes(StandardCharsets.UTF_8));
                    break;
                case ";":
                    // A real SHOUTcast v1 server answers with an ICY status line and streams
                    // without end; this sends 40 frames, about a second, over plain HTTP.
                    send(exchange, 200, "audio/mpeg", silence(40));
                    break;
                case "7.html":
                    send(exchange, 200, "text/html", status(n).getBytes(StandardCharsets.UTF_8));
                    break;
                default:
                    send(exchange, 200, "audio/mpeg", track1());
                    break;
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * The station's status line: currentlisteners,streamstatus,peaklisteners,maxlisteners,
     * uniquelisteners,bitrate,songtitle. Each station has its own listeners and current song.
     */
    private static String status(int n) {
        int current = 5 + n % 40;
        return "<html><body>" + current + ",1," + (current + 17) + ",200," + (current - 2) + ",128,"
                + SONGS[n % SONGS.length] + "</body></html>";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A short recorded track: ID3v2.3 tags followed by about a second of silence. */
    private static byte[] track1() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] tags = concat(frame("TIT2", "Forest Morning"), frame("TPE1", "The Woodland Choir"),
                frame("TALB", "Dawn Chorus"), frame("TYER", "2016"));
        out.write('I');
        out.write('D');
        out.write('3');
        out.write(3);
        out.write(0);
        out.write(0);
        // Tag size: 28 bits, 7 to a byte.
        out.write(tags.length >> 21 & 0x7f);
        out.write(tags.length >> 14 & 0x7f);
        out.write(tags.length >> 7 & 0x7f);
        out.write(tags.length & 0x7f);
        out.writeBytes(tags);
        out.writeBytes(silence(40));
        return out.toByteArray();
    }

    /** An ID3v2.3 text frame in ISO-8859-1. */
    private static byte[] frame(String id, String text) {
        byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
        int size = value.length + 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
        out.write(size >> 24);
        out.write(size >> 16 & 0xff);
        out.write(size >> 8 & 0xff);
        out.write(size & 0xff);
        out.write(0);
        out.write(0);
        out.write(0);
        out.writeBytes(value);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.writeBytes(part);
        return out.toByteArray();
    }

    /**
     * Silent MPEG-1 Layer III frames, 128 kbit/s, 44.1 kHz, mono: a header and 413 zero bytes each
     * (all-zero side information codes no samples).
     */
    private static byte[] silence(int count) {
        byte[] out = new byte[417 * count];
        for (int i = 0; i < count; i++) {
            out[417 * i] = (byte) 0xff;
            out[417 * i + 1] = (byte) 0xfb;
            out[417 * i + 2] = (byte) 0x90;
            out[417 * i + 3] = (byte) 0xc4;
        }
        return out;
    }
}
