/*
 * Tests RemoteMainActivity with a loopback TCP peer for the text protocol and loopback UDP sockets
 * that play the box's datagram side. The tests cover key presses, the keyboard code, sensor
 * forwarding after a device is picked from a launcher start, screen mirroring with letterbox
 * mapping, and the pro paint panel with its floating button. start() queues the screen-size reply,
 * builds the activity and waits for the static controller to take the reply in. The @After method
 * tears down whatever activity the test stored in screen.
 */
package com.zalletia.belnenex.tvremote;

import com.zalletia.belnenex.CorePeer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belnenex.util.ClickGuard;
import com.jcast.client.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.io.ByteArrayOutputStream;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import remote.control.protocol.MessageParser;

@RunWith(RobolectricTestRunner.class)
public class RemoteMainActivityTest {

    ActivityController<RemoteMainActivity> screen;

    @After
    public void destroy() {
        // Frees port 12305 for the next test.
        screen.pause().stop().destroy();
    }

    /**
     * Returns once the controller has read the 1920x1080 size, so tests can compare mapped
     * coordinates against it.
     */
    RemoteMainActivity start(Socket peer, Intent intent) throws Exception {
        // The reply waits in the socket for the controller's GETFBINFO.
        peer.getOutputStream().write("1920\r\n1080\r\n".getBytes("UTF-8"));
        screen = Robolectric.buildActivity(RemoteMainActivity.class, intent).setup();
        RemoteMainActivity remote = screen.get();
        assertEquals("GETFBINFO\r\n1", CorePeer.read(peer, "GETFBINFO"));
        // The controller is static, so the wait reads it through the class rather than through the
        // activity.
        CorePeer.waitFor(() -> RemoteMainActivity.controller.width > 0);
        return remote;
    }

    static MotionEvent touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Both times are the current uptime and the meta state is 0.
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    /** Clicks a panel button after ClickGuard's pause (its last click may be from another test). */
    static void click(RemoteMainActivity remote, int id) {
        // Idles in 600 ms steps until ClickGuard no longer reports a fast click, then idles once
        // more before the click itself.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        } while (ClickGuard.isFastClick());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        RemoteMainActivity.rightPanelView.findViewById(id).performClick();
    }

    @Test
    public void remoteKeysReachTheBoxEnterOnceAndCode1536ShowsTheKeyboard() throws Exception {
        Socket peer = ScreensPeer.connect();
        RemoteMainActivity remote = start(peer, new Intent());
        View up = remote.findViewById(R.id.key_up);
        // A touch down on the up key alone should send KEYEVENT 19, Android's DPAD_UP code.
        up.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        assertEquals("KEYEVENT\r\n19", CorePeer.read(peer, "KEYEVENT"));
        remote.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        remote.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Enter's down and up should give one KEYEVENT 66. The next KEYEVENT read must be Home's
        // 3, so a second 66 would fail the test.
        click(remote, R.id.btn_home);
        assertEquals("KEYEVENT\r\n66", CorePeer.read(peer, "KEYEVENT"));
        assertEquals("KEYEVENT\r\n3", CorePeer.read(peer, "KEYEVENT"));

        // The code 1536 message, sent by datagram to the activity's port 12305 on loopback.
        byte[] open = new MessageParser(1536).toBytes();
        try (DatagramSocket box = new DatagramSocket()) {
            // The datagram is sent again on each poll because the activity's listener may not be
            // bound when the first one goes out. Focus on the hidden edit text shows the keyboard
            // came up.
            CorePeer.waitFor(() -> {
                box.send(new DatagramPacket(open, open.length, InetAddress.getLoopbackAddress(), 12305));
                return remote.hiddenEditText.isFocused();
            });
        }
        remote.finish();
        // Finishing the activity sends the box remote state 0.
        assertEquals("REMOTESTATE\r\n0", CorePeer.read(peer, "REMOTESTATE"));
    }

    @Test
    public void fromTheLauncherSensorEventsGoToTheChosenBoxEvenAfterTheQueueRanEmpty() throws Exception {
        // The datagram socket takes port 12305 with address reuse, which must be set before bind,
        // so it gets what the activity sends there. The server socket only supplies a free port
        // for the device result.
        try (DatagramSocket box = new DatagramSocket(null); ServerSocket server = new ServerSocket(0)) {
            box.setReuseAddress(true);
            box.setSoTimeout(5000);
            box.bind(new InetSocketAddress("127.0.0.1", 12305));
            // Started with ACTION_MAIN, the activity asks for a device; the result below answers
            // with loopback and the server's port.
            screen = Robolectric.buildActivity(RemoteMainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
            RemoteMainActivity remote = screen.get();
            shadowOf(remote).receiveResult(shadowOf(remote).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra("deviceIp", "127.0.0.1").putExtra("devicePort", server.getLocalPort()));
            DatagramPacket message = new DatagramPacket(new byte[200], 200);
            // The two events are sent in turn, each read before the next goes out, so the second
            // is sent after the queue ran empty.
            for (float x : new float[]{1f, 2f}) {
                remote.onSensorChanged(SensorEventBuilder.newBuilder()
                        .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, 0, 9.8f}).build());
                // Datagrams whose first int is not 0x101 are skipped.
                do box.receive(message); while (ByteBuffer.wrap(message.getData()).getInt(0) != 0x101);
                // The event starts at byte 20: sensor type, a long, the value count and then the
                // values.
                ByteBuffer event = ByteBuffer.wrap(message.getData(), 20, message.getLength() - 20);
                assertEquals(Sensor.TYPE_ACCELEROMETER, event.getInt());
                event.getLong();
                // Three values, as in the array given to the builder, and the first must equal x.
                assertEquals(3, event.getInt());
                assertEquals(x, event.getFloat(), 0f);
            }
        }
    }

    /** Answers one getScreenCap request with a 1280x720 JPEG in 1400-byte chunks 0..N (44-byte headers). */
    static void answerScreenCap(DatagramSocket box) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A black 1280x720 image encoded as JPEG; its byte length sets the number of chunks.
        ImageIO.write(new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] data = jpeg.toByteArray();
        // The request name is read from bytes 20 to 31 of this buffer.
        DatagramPacket request = new DatagramPacket(new byte[50], 50);
        do {
            // Other datagrams to this port (another test's discovery) are skipped.
            box.receive(request);
        } while (!new String(request.getData(), 20, 12, "US-ASCII").equals("getScreenCap"));
        // This is the index of the last chunk. A 2800-byte JPEG gives 2799 / 1400 = 1, so two
        // chunks; 2801 bytes gives 2, so three chunks with one byte in the last.
        int last = (data.length - 1) / 1400;
        for (int i = 0; i <= last; i++) {
            int from = i * 1400, n = Math.min(1400, data.length - from);
            // Same 44-byte layout as in RemoteFrameAssemblerTest, with the JPEG's full length as
            // total size and the last header int 0.
            byte[] chunk = ByteBuffer.allocate(44 + n).putInt(1).putInt(0).putLong(0).putInt(data.length)
                    .putInt(i).putInt(last).putLong(0).putInt(n).putInt(0).put(data, from, n).array();
            // Each chunk goes back to the address the request came from.
            box.send(new DatagramPacket(chunk, chunk.length, request.getSocketAddress()));
        }
    }

    @Test
    public void boxScreenIsShownAndATouchMapsThroughTheLetterbox() throws Exception {
        Socket peer = ScreensPeer.connect();
        try (DatagramSocket box = new DatagramSocket(null)) {
            box.setReuseAddress(true);
            box.setSoTimeout(5000);
            // The activity's getScreenCap request is received on port 48689.
            box.bind(new InetSocketAddress("127.0.0.1", 48689));
            // With startMirror the activity asks for the box screen, which answerScreenCap then
            // answers.
            RemoteMainActivity remote = start(peer, new Intent().putExtra("startMirror", true));
            answerScreenCap(box);
            CorePeer.waitFor(() -> remote.screenBitmap != null);
            assertEquals(1280, remote.screenBitmap.getWidth());
        }
        RemoteMainActivity remote = screen.get();
        // A 1080x1920 pad shows the 1280x720 picture at the full 1080 width.
        remote.touchPadMouseView.layout(0, 0, 1080, 1920);
        // 720 * 1080 / 1280 = 607 rows of picture, 656 rows of bars above it.
        remote.touchPadMouseView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 540, 656 + 303.5f));
        // x 540 is half of 1080 and y 303.5 is half of the 607.5-row picture, so the touch maps to
        // the middle of the 1920x1080 box screen.
        assertEquals("TOUCHEVENT\r\ndown 960 540", CorePeer.read(peer, "TOUCHEVENT"));

        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 10; coords[0].y = 700;
        coords[1].x = 500; coords[1].y = 900;
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent two = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        // The listener changes the event in place: each pointer's y drops by the 656 rows of bars,
        // while pointer 1's x stays 500.
        new ScaleTouchListener(remote).onMotion(two);
        assertEquals(700 - 656, two.getY(0), 0.01f);
        assertEquals(900 - 656, two.getY(1), 0.01f);
        assertEquals(500, two.getX(1), 0.01f);
    }

    @Test
    public void proPanelDrawsInPenModeErasesPicksAColourAndTheFloatingButtonFollows() throws Exception {
        // The pro feature flag is set before the activity starts, so the panel is built with it
        // on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("device_feature_pro", true).commit();
        // Overlay permission lets btn_min add the floating button to the window manager.
        ShadowSettings.setCanDrawOverlays(true);
        Socket peer = ScreensPeer.connect();
        RemoteMainActivity remote = start(peer, new Intent());
        click(remote, R.id.btn_pen);
        assertEquals("PAINTEVENT\r\nmode 1", CorePeer.read(peer, "PAINTEVENT\r\nmode 1"));
        // The 1920x1080 picture fills 960x540 of the 960x1080 view, below 270 rows of bars.
        remote.screenBitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        remote.paintView.layout(0, 0, 960, 1080);
        // 480 * 1920 / 960 = 960 and (405 - 270) * 1080 / 540 = 270.
        remote.paintView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 480, 270 + 135));
        assertEquals("TOUCHEVENT\r\ndown 960 270", CorePeer.read(peer, "TOUCHEVENT"));
        click(remote, R.id.btn_eraser);
        // Pressing the eraser button sends clear true.
        assertEquals("PAINTEVENT\r\nclear true", CorePeer.read(peer, "PAINTEVENT"));

        click(remote, R.id.btn_pen);
        // A second pen press opens the colour dialog, and colour 13 is picked from it.
        View green = ShadowDialog.getLatestDialog().findViewById(R.id.bcb_back_color_13);
        green.performClick();
        assertTrue(green.isSelected());
        // Picking a colour also closes the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        click(remote, R.id.btn_min);
        // The floating button is taken as the first ImageView among the window manager's views.
        View button = ((ShadowWindowManagerImpl) Shadow.extract(remote.getWindowManager())).getViews().stream()
                .filter(v -> v instanceof ImageView).findFirst().get();
        int y = remote.getResources().getDisplayMetrics().heightPixels;
        int before = ((WindowManager.LayoutParams) button.getLayoutParams()).y;
        // A down 100 px above the screen bottom, then three moves 50 px higher each, drags the
        // button up by 150 px.
        for (int i = 0; i < 4; i++)
            button.dispatchTouchEvent(touch(i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 5, y - 100 - i * 50));
        // The button's layout y follows the drag, and the button stays visible.
        assertNotEquals(before, ((WindowManager.LayoutParams) button.getLayoutParams()).y);
        assertEquals(View.VISIBLE, button.getVisibility());
        remote.finish();
    }
}
