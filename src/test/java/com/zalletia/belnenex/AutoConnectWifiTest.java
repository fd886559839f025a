/*
 * Robolectric tests of the Wi-Fi screen, which asks the box to join a network, joins the phone to
 * it and then finds the box again by UDP discovery. Setup puts the phone on a network named
 * Current with a fixed scan list, connects the app to a local server socket as box BoxName, and
 * starts a thread that sends discovery replies to the screen's port every 100 ms. Each test reads
 * the box's command from the accepted peer socket and checks the result the screen finishes with
 * and the networks configured on the phone.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.jcast.client.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/** Issue 11: the Wi-Fi screen moves the box (ControlWifi) and the phone onto a network, then finds the box there. */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectWifiTest {
    private final ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
    private final WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Its SSID matches the name the app's box is connected as, so the list must leave it out.
     */
    private final ScanResult box = ShadowScanResult.newInstance("BoxName", "b0:00:00:00:00:01", "[ESS]", -30, 2412);
    private final ScanResult cafe = ShadowScanResult.newInstance("Cafe", "ca:00:00:00:00:01", "[ESS]", -40, 2412);
    private final ScanResult home = ShadowScanResult.newInstance("Home", "40:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -70, 2412);
    private final ScanResult old = ShadowScanResult.newInstance("Old", "01:00:00:00:00:01", "[WEP][ESS]", -80, 2412);
    private ServerSocket server;
    private Socket peer;
    private DatagramSocket udp;
    /**
     * Volatile so the reply thread sees close() clear it.
     */
    private volatile boolean replying = true;

    @Before
    public void phoneAndBox() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Current");
        shadowOf(info).setBSSID("cc:00:00:00:00:01");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getByName("10.77.3.1"));
        shadowOf(wm).setConnectionInfo(info);
        shadowOf(wm).setScanResults(Arrays.asList(home, box, old,
                ShadowScanResult.newInstance("", "ee:00:00:00:00:01", "[ESS]", -20, 2412),
                ShadowScanResult.newInstance("Current", "cc:00:00:00:00:01", "[ESS]", -10, 2412), cafe));
        // The backlog of 1 is enough for the app's single connection.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        app.setSocketWithName(new Socket(server.getInetAddress(), server.getLocalPort()), "127.0.0.1", "BoxName",
                server.getLocalPort());
        peer = server.accept();
        // A 10 s read timeout makes a missing command fail the test instead of hanging it.
        peer.setSoTimeout(10000);
        // Discovery goes to this machine; the box's replies (one with another name, one with a bad port, then its
        // own) reach the screen's discovery port.
        prefs.edit().putString("discovery_address", "127.0.0.1").commit();
        udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            String[] replies = {"ECloudBox:OtherBox:2013:25124:sn=0x0", "ECloudBox:BoxName:x:25123:sn=0x40",
                    "ECloudBox:BoxName:2012:25123:sn=0x40"};
            try {
                while (replying) {
                    for (String r : replies) {
                        udp.send(new DatagramPacket(r.getBytes(), r.length(), InetAddress.getLoopbackAddress(), 48689));
                    }
                    // The replies repeat until close(), so discovery finds them whenever it starts
                    // listening.
                    Thread.sleep(100);
                }
            } catch (Exception closed) {
            }
        }).start();
    }

    @After
    public void close() throws Exception {
        replying = false;
        // Closing the socket also ends a reply thread blocked in send.
        udp.close();
        peer.close();
        server.close();
    }

    private static List<Object> column(AutoConnectWifiActivity a, String key) {
        List<Object> values = new ArrayList<>();
        // One key's values in the screen's row order.
        for (HashMap<String, Object> row : a.networkList) values.add(row.get(key));
        return values;
    }

    /** Waits for the screen to hand the box it found back: RESULT_OK with the box's own reply. */
    private static void assertBoxReturned(Activity a) throws Exception {
        CorePeer.waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent found = shadowOf(a).getResultIntent();
        assertEquals("127.0.0.1", found.getStringExtra("deviceIp"));
        // The expected port and speaker port are the third and fourth fields of the last reply.
        // The first two replies, with another name or a non-numeric port, must not be the box
        // returned.
        assertEquals(2012, found.getIntExtra("devicePort", 0));
        assertEquals("BoxName", found.getStringExtra("deviceName"));
        assertEquals(25123, found.getIntExtra("speakerPort", 0));
    }

    /** Taps row i of the list. */
    private static void row(AutoConnectWifiActivity a, int i) {
        ListView list = a.findViewById(R.id.accesspointslist);
        list.getAdapter().getView(i, null, list).performClick();
    }

    private boolean phoneHas(String ssid) {
        // Configured SSIDs are stored in quotes, so the name is wrapped in quotes before
        // comparing.
        for (WifiConfiguration c : wm.getConfiguredNetworks()) if (c.SSID.equals("\"" + ssid + "\"")) return true;
        return false;
    }

    @Test
    public void listLeavesOutTheBoxTheCurrentAndNamelessNetworksStrongestFirst() {
        AutoConnectWifiActivity a = Robolectric.buildActivity(AutoConnectWifiActivity.class).setup().get();
        // Signal levels -40, -70 and -80 put Cafe, Home and Old in that order. The nameless
        // network, Current and BoxName are left out even though they are stronger.
        assertEquals(Arrays.asList("Cafe", "Home", "Old"), column(a, "Name"));
        // The icon follows the security in the capabilities: none, WPA2 and WEP.
        assertEquals(Arrays.asList(R.drawable.wifi_open, R.drawable.wifi_wpa, R.drawable.wifi_wep), column(a, "Type"));
    }

    @Test
    public void openNetworkMovesTheBoxAndThePhoneThenFindsTheBox() throws Exception {
        AutoConnectWifiActivity a = Robolectric.buildActivity(AutoConnectWifiActivity.class).setup().get();
        row(a, 0);
        // An open network sends the literal "null" as the password line.
        assertEquals("ControlWifi\r\nca:00:00:00:00:01\r\nnull\r\nCafe\r\n1\r\n0", CorePeer.read(peer, "ControlWifi"));
        assertBoxReturned(a);
        assertTrue(phoneHas("Cafe"));
    }

    @Test
    public void savedPasswordIsOfferedAgainAndCanBeForgotten() throws Exception {
        // Saved passwords are keyed by the network's BSSID.
        prefs.edit().putString(home.BSSID, "oldsecret").commit();
        AutoConnectWifiActivity a = Robolectric.buildActivity(AutoConnectWifiActivity.class).setup().get();
        row(a, 1);
        AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button forgets the saved password.
        saved.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(prefs.getString(home.BSSID, null));

        // With nothing saved, the screen asks for a password.
        row(a, 1); // now it asks for the password
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Objects.requireNonNull(shadowOf(ask).getView())).setText("newsecret1");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ControlWifi\r\n40:00:00:00:00:01\r\nnewsecret1\r\nHome\r\n0\r\n0", CorePeer.read(peer, "ControlWifi"));
        assertBoxReturned(a);
        assertTrue(phoneHas("Home"));
        // The password the user typed replaces the old one under the same BSSID.
        assertEquals("newsecret1", prefs.getString(home.BSSID, null));
    }

    @Test
    public void openApAsksTheBoxForItsAccessPointAndJoinsIt() throws Exception {
        AutoConnectWifiActivity a = Robolectric.buildActivity(AutoConnectWifiActivity.class).setup().get();
        a.findViewById(R.id.open_ap).performClick();
        assertEquals("OpenWifiAP\r\n1", CorePeer.read(peer, "OpenWifiAP"));
        // The password field is empty here, so a blank line falls inside the message.
        assertEquals("ControlWifi\r\nb0:00:00:00:00:01", CorePeer.read(peer, "ControlWifi"));
        // Reads the rest of the ControlWifi message after the blank line: the box's own SSID and
        // two fields.
        assertEquals("BoxName\r\n1\r\n0", CorePeer.read(peer, ""));
        assertBoxReturned(a);
        assertTrue(phoneHas("BoxName"));
    }
}
