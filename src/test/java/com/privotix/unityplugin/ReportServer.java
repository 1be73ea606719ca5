package com.privotix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A TCP server on 127.0.0.1 for the report tests: the reports open one connection a record, so it
 * keeps the bytes of each connection as one frame.
 */
public final class ReportServer implements AutoCloseable {
    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();

    public ReportServer() throws IOException {
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
                    frames.add(in.readAllBytes());
                } catch (IOException ignored) {
                    // closed
                }
            }
        }, "ReportServer");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The report address that AppInfo read from version.xml, pointed at this server. */
    public ReportServer asAppReportServer() throws Exception {
        setStatic(AppInfo.class, "mReportIP", "127.0.0.1");
        setStatic(AppInfo.class, "mReportPort", port());
        return this;
    }

    /** The next connection's bytes, or null when none comes within the time. */
    public byte[] next(long millis) throws InterruptedException {
        return frames.poll(millis, TimeUnit.MILLISECONDS);
    }

    /** The text of the next record: byte 2, its byte length and a comma, the text, ten zero bytes. */
    public String record() throws InterruptedException {
        byte[] frame = next(10000);
        assertNotNull("no record came", frame);
        int comma = 1;
        while (frame[comma] != ',') {
            comma++;
        }
        String text = new String(frame, comma + 1, frame.length - comma - 11, StandardCharsets.UTF_8);
        assertArrayEquals(frame(text), frame);
        return text;
    }

    /** The next record's text split at '|'. */
    public String[] fields() throws InterruptedException {
        return record().split("\\|", -1);
    }

    public void assertNothing(long millis) throws InterruptedException {
        byte[] frame = next(millis);
        assertEquals(null, frame == null ? null : new String(frame, StandardCharsets.UTF_8));
    }

    public static byte[] frame(String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        byte[] head = (body.length + ",").getBytes(StandardCharsets.UTF_8);
        byte[] frame = Arrays.copyOf(new byte[] {2}, 1 + head.length + body.length + 10);
        System.arraycopy(head, 0, frame, 1, head.length);
        System.arraycopy(body, 0, frame, 1 + head.length, body.length);
        return frame;
    }

    public static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
