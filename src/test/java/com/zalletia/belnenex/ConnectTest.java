/*
 * Drives MainActivity's connection to a box played by a loopback ServerSocket. Each test feeds the
 * app either a finder result or saved preferences, releases the held AsyncTasks, accepts the app's
 * connection and reads its commands with CorePeer, replying as the box would. setUp must call
 * CorePeer.holdTasks before any activity is built, so no connect task runs until
 * CorePeer.runTasks. The tests cover what is saved and reused on a second start, the password
 * exchange, and a feature value too wide for an int.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jcast.client.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * The box's listening socket; tests read its port back with getLocalPort for intents and
     * preferences.
     */
    private ServerSocket box;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port each run, and the loopback bind matches the deviceIp the tests
        // hand the app.
        box = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // A 10 s accept timeout turns an app that never connects into a SocketTimeoutException
        // instead of a hung test.
        box.setSoTimeout(10000);
        // The same default preferences the app reads, so a test can seed a saved box or check what
        // the app stored.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // From here on AsyncTasks are queued instead of run, until CorePeer.runTasks starts each
        // on a new thread.
        CorePeer.holdTasks();
    }

    @After
    public void tearDown() throws Exception {
        // Closed after each test so the next one binds a fresh port.
        box.close();
    }

    @Test
    public void pickedBoxGetsAuthAndHelloAndIsReconnectedOnTheNextStart() throws Exception {
        // With no saved box the activity is expected to have started the finder for a result,
        // which the next line picks up.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = first.get();
        ShadowActivity.IntentForResult finder = shadowOf(activity).getNextStartedActivityForResult();
        // Stands in for FindDeviceActivity's result, with the same extras its result intent
        // carries, pointing at the local box.
        Intent chosen = new Intent().putExtra("deviceIp", "127.0.0.1").putExtra("devicePort", box.getLocalPort())
                .putExtra("deviceName", "Box").putExtra("speakerPort", 25123);
        shadowOf(activity).receiveResult(finder.intent, Activity.RESULT_OK, chosen);
        // Only now does the queued connect task start, so the app connects to the box it was just
        // given.
        CorePeer.runTasks();

        Socket peer = CorePeer.accept(box);
        String auth = CorePeer.read(peer, "auth");
        // The auth command ends with the app's own port and the literal "onelong"; the leading
        // space stops port 1234 from matching a line ending in 51234.
        assertTrue(auth, auth.endsWith(" " + activity.app.getPort() + " onelong"));
        final TextView device = (TextView) activity.findViewById(R.id.tv_curdevice);
        // The current-device label is set through the main looper, so waitFor idles it until the
        // name shows.
        CorePeer.waitFor(() -> "Box".equals(device.getText().toString()));
        // The prefix matches any sayHello line, so the assertion is what checks that the command
        // name is followed by "\r\n".
        assertTrue(CorePeer.read(peer, "sayHello").startsWith("sayHello\r\n"));
        // The app's stored socket is the client end of this connection, so its remote port is the
        // box's listening port.
        assertEquals(peer.getLocalPort(), activity.app.getSocket().getPort());
        Intent service;
        // Started services are drained in order until HeartBeatServer appears; if it never
        // started, getNextStartedService returns null and the test fails.
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!HeartBeatServer.class.getName().equals(service.getComponent().getClassName()));
        assertTrue(prefs.getBoolean("device_config", false));
        assertEquals("127.0.0.1", prefs.getString("device_ip", null));
        assertEquals(box.getLocalPort(), prefs.getInt("device_port", 0));

        // The next start connects to the saved box by itself and asks it whether it has a password.
        activity.finish();
        first.destroy();
        final MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        CorePeer.runTasks();
        Socket again = CorePeer.accept(box);
        // With a saved box, the first command is the password query, not auth; the "nopwd" reply
        // lets the app go on to auth and sayHello.
        assertEquals("GETPASSWORDCONFIG\r\nbelnenex", CorePeer.read(again, "GETPASSWORDCONFIG"));
        CorePeer.reply(again, "nopwd");
        CorePeer.read(again, "auth");
        CorePeer.waitFor(() -> second.app.getSocket() != null);
        CorePeer.read(again, "sayHello");
        // A reconnect to the saved box must not open the finder; finder skips permission requests
        // and returns null once none is left.
        assertEquals(null, CorePeer.finder(second));
    }

    @Test
    public void passwordBoxAsksAgainAfterAWrongOneAndConnectsWithTheRightOne() throws Exception {
        // Seeds the keys the first test saw the app write, plus a network id of -1, so the
        // activity starts straight into the reconnect path.
        prefs.edit().putBoolean("device_config", true).putInt("device_network_id", -1)
                .putString("device_ip", "127.0.0.1").putInt("device_port", box.getLocalPort())
                .putString("device_name", "Box").commit();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CorePeer.runTasks();
        Socket peer = CorePeer.accept(box);
        CorePeer.read(peer, "GETPASSWORDCONFIG");
        // After a "password" reply the app still sends auth, then shows its password dialog
        // instead of greeting the box.
        CorePeer.reply(peer, "password");
        CorePeer.read(peer, "auth");
        // passwordDialog is a holder whose own passwordDialog field is the Dialog.
        CorePeer.waitFor(() -> activity.passwordDialog.passwordDialog.isShowing());
        Dialog dialog = activity.passwordDialog.passwordDialog;

        ((EditText) dialog.findViewById(R.id.txt_password)).setText("wrong");
        dialog.findViewById(R.id.btn_connect).performClick();
        // The typed text goes to the box unchanged after a CHECKPASSWORD line.
        assertEquals("CHECKPASSWORD\r\nwrong", CorePeer.read(peer, "CHECKPASSWORD"));
        // On "failed" the app toasts str_password_failed, keeps the dialog open and stores no
        // socket.
        CorePeer.reply(peer, "failed");
        final String failed = activity.getString(R.string.str_password_failed);
        CorePeer.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        assertEquals(null, activity.app.getSocket());

        ((EditText) dialog.findViewById(R.id.txt_password)).setText("1234");
        dialog.findViewById(R.id.btn_connect).performClick();
        assertEquals("CHECKPASSWORD\r\n1234", CorePeer.read(peer, "CHECKPASSWORD"));
        CorePeer.reply(peer, "success");
        CorePeer.waitFor(() -> activity.app.getSocket() != null);
        CorePeer.read(peer, "sayHello");
        assertFalse(dialog.isShowing());

        // Cancelling the password dialog opens the finder instead.
        dialog.show();
        dialog.cancel();
        // The cancel handler runs through the main looper, so it must be idled before looking for
        // the started finder.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult finder = CorePeer.finder(activity);
        assertEquals("com.zalletia.IP_VIEW", finder.intent.getAction());
        // Cancelling starts the finder with action IP_VIEW and request code 10.
        assertEquals(10, finder.requestCode);
    }

    @Test
    public void featureValueBeyondAnIntStillConnects() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The message is a feature value of 0x1ffffffff = 8589934591, which needs 33 bits; the
        // test passes only if the app still sends auth and stores its socket.
        activity.app.setMessage("sn=0x1ffffffff");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("deviceIp", "127.0.0.1").putExtra("devicePort", box.getLocalPort()));
        CorePeer.runTasks();
        CorePeer.read(CorePeer.accept(box), "auth");
        CorePeer.waitFor(() -> activity.app.getSocket() != null);
    }
}
