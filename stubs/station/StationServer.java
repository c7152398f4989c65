/*
 * Stand-in for a radio station's stream server, which can't be had here: streams endless silent
 * MP3 frames over HTTP on 127.0.0.1 and, when a request asks with "Icy-MetaData: 1", answers
 * icy-metaint and puts ICY StreamTitle blocks with the title its caller sets into the stream.
 */
package station;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Every connection gets the same endless stream of silent frames, whatever its request line or
 * path; the request headers are read only to look for Icy-MetaData: 1. A real station server
 * streams actual audio and answers only the paths of its own streams.
 */
public final class StationServer implements Closeable {
    private static final int METADATA_INTERVAL = 8192;
    // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz: a 417-byte frame whose zero side info decodes to silence.
    private static final byte[] FRAME = Arrays.copyOf(new byte[] { (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0 }, 417);

    private final ServerSocket server;
    private volatile String title = "";

    public StationServer() throws IOException {
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        start(this::accept);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/stream.mp3";
    }

    /** The StreamTitle that the next metadata blocks carry. */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private static void start(Runnable task) {
        final Thread thread = new Thread(task, "station");
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        try {
            while (true) {
                final Socket socket = server.accept();
                start(() -> serve(socket));
            }
        } catch (IOException closed) {
            // the server was closed
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            final BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            boolean icy = false;
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                icy |= line.replace(" ", "").equalsIgnoreCase("icy-metadata:1");
            }
            final OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n"
                    + (icy ? "icy-metaint: " + METADATA_INTERVAL + "\r\n" : "") + "\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            String sent = "";
            int untilMetadata = METADATA_INTERVAL;
            while (true) {
                for (int i = 0; i < FRAME.length; ) {
                    final int count = icy ? Math.min(FRAME.length - i, untilMetadata) : FRAME.length - i;
                    out.write(FRAME, i, count);
                    i += count;
                    untilMetadata -= count;
                    if (icy && untilMetadata == 0) {
                        final String next = title;
                        writeMetadata(out, next.equals(sent) ? "" : "StreamTitle='" + next + "';");
                        sent = next;
                        untilMetadata = METADATA_INTERVAL;
                    }
                }
                out.flush();
            }
        } catch (IOException gone) {
            // the listener went away
        }
    }

    /** A length byte in units of 16, then the text padded with zeros; an empty block is the byte 0. */
    private static void writeMetadata(OutputStream out, String text) throws IOException {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        final int blocks = (bytes.length + 15) / 16;
        out.write(blocks);
        out.write(Arrays.copyOf(bytes, blocks * 16));
    }
}
