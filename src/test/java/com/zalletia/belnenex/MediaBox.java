package com.zalletia.belnenex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.belnenex.util.MsgPassService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Function;

/**
 * The box for the media tests, on loopback: its accepted socket is the app's socket (ContextApp). It keeps
 * each command the app writes (without the closing blank line) and answers the queries that {@link #answer}
 * knows, in one write, as the box does (a reply's chars 0-255 are its bytes). The app's MsgPassService starts are run by {@link #pump()}.
 */
final class MediaBox implements Closeable {
    final Socket peer;
    final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    /** Everything received, as text. */
    final StringBuffer raw = new StringBuffer();
    volatile Function<String, String> answer = c -> null;
    private final ServerSocket server;

    MediaBox(ContextApp app) throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Socket phone = new Socket("127.0.0.1", server.getLocalPort());
        peer = server.accept();
        app.setSocket(phone, "127.0.0.1", server.getLocalPort());
        Thread reader = new Thread(this::serve);
        reader.setDaemon(true);
        reader.start();
    }

    private void serve() {
        try {
            InputStream in = peer.getInputStream();
            ByteArrayOutputStream cmd = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                raw.append((char) b);
                cmd.write(b);
                String text = cmd.toString("UTF-8");
                if (text.endsWith("\r\n\r\n")) {
                    cmd.reset();
                    text = text.substring(0, text.length() - 4);
                    commands.add(text);
                    String reply = answer.apply(text);
                    if (reply != null) {
                        peer.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
                        peer.getOutputStream().flush();
                    }
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** The next command starting with prefix (earlier ones are dropped), waiting up to 10 s. */
    String next(String prefix) throws Exception {
        String c = find(prefix, 10000);
        if (c == null) throw new AssertionError("no command " + prefix.replace("\r\n", "|"));
        return c;
    }

    boolean comes(String prefix, long ms) throws Exception {
        return find(prefix, ms) != null;
    }

    private String find(String prefix, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            String c = commands.poll();
            if (c == null) step();
            else if (c.startsWith(prefix)) return c;
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        peer.close();
        server.close();
    }

    /** Runs the MsgPassService starts made so far, in their order. */
    static void pump() {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (i.getStringExtra("command") != null) Robolectric.buildIntentService(MsgPassService.class, i).create().handleIntent();
        }
    }

    /** The commands given to MsgPassService so far, without running them. */
    static String started() {
        StringBuilder all = new StringBuilder();
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (i.getStringExtra("command") != null) all.append(i.getStringExtra("command"));
        }
        return all.toString();
    }

    static void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        pump();
        Thread.sleep(20);
    }

    /** Runs the main looper and the service until the condition holds, for at most 10 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            step();
        }
    }
}
