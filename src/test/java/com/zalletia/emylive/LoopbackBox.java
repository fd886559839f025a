/*
 * Takes the box's side of the app's connections on loopback for Robolectric tests. The constructor
 * opens a connected TCP pair, gives the phone end to the app through setSocketWithName and keeps
 * the far end to read commands from. It binds UDP 48689, retrying while another socket still holds
 * the port. Command text gathers in one buffer for the box's whole life, so counts include earlier
 * commands. Frames are rebuilt by frame number across nextFrame calls. One box is made per test
 * and must be closed so the next one can bind.
 */
package com.zalletia.emylive;

import com.zalletia.belnenex.ContextApp;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * A box on 127.0.0.1 for tests: the app's command connection (its far end here) and the frame
 * port, UDP 48689, where datagrams are put together into frames by their 44-byte header.
 */
public class LoopbackBox implements AutoCloseable {
    /** One frame put together from its datagrams. */
    public static class Frame {
        /**
         * Taken from offset 40 of the chunk that completes the frame.
         */
        public int rotation;
        public byte[] jpeg;
    }

    private final Socket boxEnd;
    private final DatagramSocket frames;
    /**
     * Never cleared, so awaitCommand counts and returns everything received since the box was
     * made.
     */
    private final StringBuilder commands = new StringBuilder();
    /**
     * Half-built frames keyed by frame number; each array is sized to the total given by the first
     * chunk seen.
     */
    private final Map<Long, byte[]> partial = new HashMap<>();
    /**
     * Chunks received per frame number, counted and not summed by size.
     */
    private final Map<Long, Integer> received = new HashMap<>();

    public LoopbackBox(ContextApp app, String name) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 picks a free port; the server socket is closed after the one accept, and the
        // accepted connection stays open.
        try (ServerSocket server = new ServerSocket(0, 1, loopback)) {
            // Connecting before accept on the same thread works because the backlog of 1 holds the
            // pending connection.
            Socket phone = new Socket(loopback, server.getLocalPort());
            boxEnd = server.accept();
            app.setSocketWithName(phone, "127.0.0.1", name, server.getLocalPort());
        }
        // Short read timeouts let awaitCommand check its deadline between reads.
        boxEnd.setSoTimeout(200);
        // Created unbound so SO_REUSEADDR can be set before the bind.
        frames = new DatagramSocket(null);
        frames.setReuseAddress(true);
        // Up to 101 tries, 100 ms apart, about 10 s, before the BindException is rethrown.
        for (int i = 0; ; i++) {
            try {
                frames.bind(new InetSocketAddress(loopback, 48689));
                break;
            } catch (BindException e) {
                // another test's finder may hold the port for a moment
                if (i == 100) throw e;
                // An interrupt gives up at once and rethrows the bind failure.
                try { Thread.sleep(100); } catch (InterruptedException ie) { throw e; }
            }
        }
        // Makes nextFrame throw SocketTimeoutException after 3 s with no datagram.
        frames.setSoTimeout(3000);
    }

    /** Waits up to 3 s until the commands received contain text `times` times; returns all of them. */
    public String awaitCommand(String text, int times) throws IOException {
        return awaitCommand(text, times, 3000);
    }

    /**
     * Reads up to 4096 bytes at a time until text occurs `times` times, the stream ends or ms
     * pass; a pending read can run up to 200 ms past the deadline. The result may lack the text,
     * so callers assert on it.
     */
    public String awaitCommand(String text, int times, long ms) throws IOException {
        InputStream in = boxEnd.getInputStream();
        byte[] buf = new byte[4096];
        long end = System.currentTimeMillis() + ms;
        while (count(commands.toString(), text) < times && System.currentTimeMillis() < end) {
            try {
                int n = in.read(buf);
                if (n < 0) break;
                // Decoded with the platform's default charset.
                commands.append(new String(buf, 0, n));
            } catch (SocketTimeoutException e) {
                // look again
            }
        }
        return commands.toString();
    }

    /** Writes text to the phone on the command connection. */
    public void send(String text) throws IOException {
        boxEnd.getOutputStream().write(text.getBytes());
        boxEnd.getOutputStream().flush();
    }

    /** The next whole frame, or an exception after 3 s without datagrams. */
    public Frame nextFrame() throws IOException {
        // One buffer serves every receive; each payload is copied into its frame before the next
        // receive overwrites it.
        byte[] buf = new byte[1450];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            frames.receive(packet);
            ByteBuffer h = ByteBuffer.wrap(buf, 0, packet.getLength());
            // Datagrams whose first int is not 1 are not stream chunks and are skipped.
            if (h.getInt(0) != 1) continue;
            int total = h.getInt(16), chunk = h.getInt(20), count = h.getInt(24), size = h.getInt(36);
            long number = h.getLong(28);
            byte[] jpeg = partial.computeIfAbsent(number, k -> new byte[total]);
            // Chunk numbers start at 1, so chunk 3 lands at offset (3-1)*1406 = 2812.
            System.arraycopy(buf, 44, jpeg, (chunk - 1) * (1450 - 44), size);
            // A frame is whole when as many chunks have arrived as its header's count.
            int got = received.merge(number, 1, Integer::sum);
            if (got == count) {
                Frame frame = new Frame();
                frame.rotation = h.getInt(40);
                frame.jpeg = partial.remove(number);
                return frame;
            }
        }
    }

    /** True when no datagram arrives within ms. */
    public boolean noFrameWithin(int ms) throws IOException {
        frames.setSoTimeout(ms);
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(new byte[1450], 1450);
                frames.receive(packet);
                // Only full 1450-byte datagrams of type 1 count as frames; anything else is read
                // and the wait goes on.
                if (packet.getLength() == 1450 && ByteBuffer.wrap(packet.getData()).getInt(0) == 1) return false;
            }
        } catch (SocketTimeoutException e) {
            return true;
        } finally {
            // Restores the 3 s timeout that nextFrame relies on.
            frames.setSoTimeout(3000);
        }
    }

    /** Drops datagrams that are already waiting. */
    public void drainFrames() throws IOException {
        // Keeps reading until 50 ms pass with nothing arriving.
        frames.setSoTimeout(50);
        try {
            while (true) frames.receive(new DatagramPacket(new byte[1450], 1450));
        } catch (SocketTimeoutException e) {
            frames.setSoTimeout(3000);
        }
        // Dropped datagrams may have been parts of frames, so half-built frames are dropped too.
        partial.clear();
        received.clear();
    }

    public static int count(String s, String part) {
        int n = 0;
        // Searching again from i + 1 counts overlapping matches: count("aaa", "aa") is 2.
        for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1)) n++;
        return n;
    }

    @Override
    public void close() throws IOException {
        boxEnd.close();
        frames.close();
    }
}
