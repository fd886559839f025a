package com.zalletia.belnenex.tvremote;

import com.zalletia.belnenex.ContextApp;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** A box on loopback for the remote-screen tests: the app's socket is set into ContextApp. */
public final class ScreensPeer {
    private ScreensPeer() {
    }

    /** Connects the app's socket to a loopback peer and returns the peer's end. */
    public static Socket connect() throws IOException {
        // The app-list cache would let a later test skip the fetch.
        new File("/sdcard/.esharecache/AppsInfoIp").delete();
        try (ServerSocket server = new ServerSocket(0)) {
            Socket app = new Socket("127.0.0.1", server.getLocalPort());
            Socket peer = server.accept();
            peer.setSoTimeout(5000);
            ((ContextApp) RuntimeEnvironment.getApplication()).setSocket(app, "127.0.0.1", server.getLocalPort());
            return peer;
        }
    }

    /** The app-list reply: LE total length, then per app label, package, activity, type (LE int), icon. */
    public static byte[] apps(Object... labelPackageType) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < labelPackageType.length; i += 3) {
            field(body, ((String) labelPackageType[i]).getBytes(StandardCharsets.UTF_8));
            field(body, ((String) labelPackageType[i + 1]).getBytes(StandardCharsets.UTF_8));
            field(body, ".Main".getBytes(StandardCharsets.UTF_8));
            field(body, le((Integer) labelPackageType[i + 2]));
            field(body, new byte[0]);
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(le(body.size() + 4), 0, 4);
        all.write(body.toByteArray(), 0, body.size());
        return all.toByteArray();
    }

    private static void field(ByteArrayOutputStream out, byte[] value) {
        out.write(le(value.length), 0, 4);
        out.write(value, 0, value.length);
    }

    private static byte[] le(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }
}
