package com.zalletia.belnenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;

import com.belnenex.util.ClickGuard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the core tests share: reading the app's commands as a box does, and waiting on the main looper. */
public final class CorePeer {
    private CorePeer() {
    }

    /** The next command the app wrote, without its closing "\r\n\r\n"; commands not starting with prefix are skipped. */
    public static String read(Socket peer, String prefix) throws IOException {
        while (true) {
            InputStream in = peer.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (!out.toString("UTF-8").endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) throw new IOException("closed after " + out);
                out.write(b);
            }
            String cmd = out.toString("UTF-8");
            if (cmd.startsWith(prefix)) return cmd.substring(0, cmd.length() - 4);
        }
    }

    /** ClickGuard drops a click within 500 ms of its last one, which may be an earlier test's (each test's clock restarts). */
    static void pastClickGuard() throws Exception {
        java.lang.reflect.Field last = ClickGuard.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, SystemClock.elapsedRealtime() - 1000);
    }

    /** The app's next connection to the box, with reads that time out. */
    static Socket accept(ServerSocket box) throws IOException {
        Socket peer = box.accept();
        peer.setSoTimeout(10000);
        return peer;
    }

    static void reply(Socket peer, String text) throws IOException {
        peer.getOutputStream().write(text.getBytes("UTF-8"));
        peer.getOutputStream().flush();
    }

    private static final List<Runnable> held = new ArrayList<Runnable>();

    /**
     * AsyncTasks wait until runTasks(): autoConnect starts ConnectTask in onCreate before initState sets
     * passwordDialog, and a cold Robolectric start can take longer than the task's first 1 s sleep.
     */
    static void holdTasks() {
        held.clear();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                held.add(task);
            }
        });
    }

    static void runTasks() {
        for (Runnable task : held) new Thread(task).start();
        held.clear();
    }

    /** The finder the activity asked for a result (skipping permission requests), or null. */
    static ShadowActivity.IntentForResult finder(Activity activity) {
        ShadowActivity.IntentForResult next;
        do {
            next = shadowOf(activity).getNextStartedActivityForResult();
        } while (next != null && (next.intent.getComponent() == null
                || !FindDeviceActivity.class.getName().equals(next.intent.getComponent().getClassName())));
        return next;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
