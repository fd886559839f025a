/*
 * Drives HeartBeatServer against a loopback server socket that plays the box. setUp connects a
 * client socket to it and registers that socket with the app. Each test then accepts the
 * connection, starts the service and advances the main looper in three-second steps to fire its
 * timed work. The first test checks the feature query and the periodic heartbeat. The second
 * closes connections to check redialling and the fall back to the device finder.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatTest {
    private ServerSocket box;
    private ContextApp app;
    private Socket phone;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port, and the 10 s accept timeout keeps a test from hanging when the
        // service never dials.
        box = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        box.setSoTimeout(10000);
        app = (ContextApp) RuntimeEnvironment.getApplication();
        phone = new Socket("127.0.0.1", box.getLocalPort());
        // The app must hold this socket before the service starts, because the service writes its
        // first command on it.
        app.setSocketWithName(phone, "127.0.0.1", "Box", box.getLocalPort());
    }

    @After
    public void tearDown() throws Exception {
        box.close();
    }

    @Test
    public void featuresGoIntoTheAppMessageAndAHeartBeatFollowsEveryThreeSeconds() throws Exception {
        Socket peer = CorePeer.accept(box);
        Robolectric.buildService(HeartBeatServer.class).create().startCommand(0, 1);
        assertTrue(CorePeer.read(peer, "getFeatures").startsWith("getFeatures\r\n"));
        // The app stores the reply's text after the colon as its message, as the wait below
        // checks.
        CorePeer.reply(peer, "server_features:sn=0x40");
        CorePeer.waitFor(() -> "sn=0x40".equals(app.getMessage()));

        // Three seconds of main-looper time is one heartbeat period, and the heartbeat arrives as
        // the command and its argument on two lines.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("HeartBeat\r\nlive", CorePeer.read(peer, "HeartBeat"));
    }

    @Test
    public void lostBoxIsRedialledWithAuthAndThreeFailedRedialsOpenTheFinder() throws Exception {
        CorePeer.accept(box);
        Robolectric.buildService(HeartBeatServer.class).create().startCommand(0, 1);
        // Closing the app's end makes the service's next tick find the box lost.
        phone.close();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The reconnect dials the box (not the phone's own HTTP port) and sends the first connect's auth.
        Socket again = CorePeer.accept(box);
        String auth = CorePeer.read(again, "auth");
        assertTrue(auth, auth.endsWith(" " + app.getPort() + " onelong"));
        // The app's new socket has the box's port as its remote port, so the redial went to the
        // box.
        assertEquals(again.getLocalPort(), app.getSocket().getPort());

        // With the box closed, every redial fails: no activity is started before any of the three
        // ticks, and after the third the finder appears, marked as a reconnect.
        box.close();
        app.getSocket().close();
        for (int i = 0; i < 3; i++) {
            assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        }
        Intent finder = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FindDeviceActivity.class.getName(), finder.getComponent().getClassName());
        assertTrue(finder.getBooleanExtra("isReconnect", false));
    }
}
