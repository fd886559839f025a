package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.jcast.client.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * The finder against a box peer on 127.0.0.2:48689. The finder itself binds *:48689 (with
 * SO_REUSEADDR, as the peer does), so the peer takes the datagrams sent to its own address.
 */
@RunWith(RobolectricTestRunner.class)
public class FindDeviceActivityTest {
    private DatagramSocket peer;
    /**
     * Destroyed in tearDown before the peer is closed.
     */
    private ActivityController<FindDeviceActivity> controller;
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Answers each discovery with the given replies; keeps the last datagram it got. */
    private final java.util.concurrent.atomic.AtomicReference<byte[]> lastDiscovery = new java.util.concurrent.atomic.AtomicReference<>();

    private void startPeer(final String... replies) throws Exception {
        // The finder reads this preference as its discovery target, so the datagram reaches the
        // peer's address.
        prefs.edit().putString("discovery_address", "127.0.0.2").commit();
        // Created unbound, because address reuse must be set before bind.
        peer = new DatagramSocket(null);
        peer.setReuseAddress(true);
        peer.bind(new InetSocketAddress("127.0.0.2", 48689));
        new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
                    peer.receive(p);
                    // Copies only the received length, so the rest of the 1024-byte buffer is not
                    // kept.
                    lastDiscovery.set(java.util.Arrays.copyOf(p.getData(), p.getLength()));
                    // Every reply is sent for each discovery, so one datagram can bring several
                    // answers, valid or not.
                    for (String reply : replies)
                        peer.send(new DatagramPacket(reply.getBytes(), reply.length(), p.getSocketAddress()));
                }
            } catch (Exception closed) {
            }
        }).start();
    }

    private FindDeviceActivity start(String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindDeviceActivity.class).setAction(action);
        controller = Robolectric.buildActivity(FindDeviceActivity.class, intent).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        // The null checks cover tests that never start the peer or an activity.
        if (controller != null)
            controller.destroy();
        if (peer != null)
            peer.close();
    }

    @Test
    public void loneBoxIsChosenByItselfWithItsFeatures() throws Exception {
        startPeer("ECloudBox:LivingRoom:2012:25123:sn=0xC0");
        FindDeviceActivity activity = start(null);
        // With one box answering and no action, the finder finishes without a tap.
        CorePeer.waitFor(activity::isFinishing);

        ByteBuffer sent = ByteBuffer.wrap(lastDiscovery.get());
        // The discovery datagram is 50 bytes: the int 13 at offset 12 is the length of
        // "FindECloudBox", which starts at offset 20 and ends at 33.
        assertEquals(50, sent.remaining());
        assertEquals(13, sent.getInt(12));
        assertEquals("FindECloudBox", new String(lastDiscovery.get(), 20, 13));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("127.0.0.2", result.getStringExtra("deviceIp"));
        assertEquals(2012, result.getIntExtra("devicePort", 0));
        assertEquals("LivingRoom", result.getStringExtra("deviceName"));
        assertEquals(25123, result.getIntExtra("speakerPort", 0));
        // 0xC0: bit 6 pro, bit 7 windows
        assertTrue(prefs.getBoolean("device_feature_pro", false));
        assertTrue(prefs.getBoolean("device_feature_windows", false));
    }

    @Test
    public void ipViewListsTheBoxesAndReturnsTheOneChosen() throws Exception {
        // Seeded true so the test can see it cleared by the chosen box's sn=0x0.
        prefs.edit().putBoolean("device_feature_pro", true).commit();
        // The first reply has too few fields and a non-numeric port, so it must be dropped,
        // leaving one row.
        startPeer("ECloudBox:Broken:x:1", "ECloudBox:Kitchen:2013:25124:sn=0x0");
        FindDeviceActivity activity = start("com.zalletia.IP_VIEW");
        CorePeer.waitFor(() -> activity.getListView().getCount() == 1);
        // Real time passes and the looper idles to show that, under IP_VIEW, a lone box is not
        // chosen by itself.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        // The tap finishes with that row's box and applies its features.
        shadowOf(activity.getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Kitchen", result.getStringExtra("deviceName"));
        assertEquals(2013, result.getIntExtra("devicePort", 0));
        // The getter's default of true means only a stored false passes, so a removed key would
        // fail.
        assertFalse(prefs.getBoolean("device_feature_pro", true));
        assertFalse(prefs.getBoolean("device_feature_windows", true));
    }

    @Test
    public void cancelReturnsNoBox() {
        prefs.edit().putString("discovery_address", "127.0.0.2").commit();
        FindDeviceActivity activity = start("com.zalletia.IP_VIEW");
        activity.findViewById(R.id.finder_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // 0x40 sets only bit 6, so pro becomes true and windows false.
        activity.parseDeviceFeatures("sn=0x40");
        assertTrue(prefs.getBoolean("device_feature_pro", false));
        assertFalse(prefs.getBoolean("device_feature_windows", true));
    }
}
