/*
 * Checks RemoteController's text protocol on a loopback peer. The tests cover the message each
 * send method writes, how touches become relative moves, clicks or absolute touches, and how the
 * GETFBINFO reply sets the box screen size. Every controller comes from controller(), which queues
 * the size reply in the socket before the constructor asks for it. It then waits until the width
 * is set.
 */
package com.zalletia.belnenex.tvremote;

import com.zalletia.belnenex.CorePeer;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.zalletia.belnenex.ContextApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class RemoteControllerTest {

    /** A controller whose GETFBINFO finds the given reply already waiting in the socket. */
    static RemoteController controller(Socket peer, String reply) throws Exception {
        // Written before the controller exists, so the reply is already queued when the
        // constructor reads it.
        peer.getOutputStream().write(reply.getBytes("UTF-8"));
        RemoteController c = new RemoteController((ContextApp) RuntimeEnvironment.getApplication());
        assertEquals("GETFBINFO\r\n1", CorePeer.read(peer, "GETFBINFO"));
        // The size is taken in asynchronously; a width above zero shows the reply has been parsed.
        CorePeer.waitFor(() -> c.width > 0);
        return c;
    }

    static MotionEvent touch(int action, long time, float x, float y) {
        // Down time and meta state are 0; only the event time, action and position vary.
        return MotionEvent.obtain(0, time, action, x, y, 0);
    }

    @Test
    public void eachInputGoesToTheBoxInItsForm() throws Exception {
        Socket peer = ScreensPeer.connect();
        RemoteController c = controller(peer, "1920\r\n1080\r\n");
        c.sendKey(3);
        c.sendVolume(7);
        c.sendText("2 abc", 0);
        c.startAirMouse(0);
        c.sendGyroPosition(10.7f, 20f, 1);
        c.sendAccelPosition(0.5f, -1.25f, -1);
        c.stopAirMouse(0);
        c.setMode(1);
        c.setEraser(true);
        c.sendClear(true);
        c.sendState(0);
        c.sendPosition(5, 6);
        c.sendFile(new File("/sdcard/My Film.mp4"));
        c.prepareFile(new File("/sdcard/a b.txt"));
        // Gyro values lose their fraction (10.7 gives 10) while accel values keep it. File paths
        // get spaces as %20, an .mp4 file goes out as video/mp4, and sendText puts its second
        // argument before the text.
        String[] expected = {"KEYEVENT\r\n3", "MediaControl\r\nsetVolume 7", "TEXTEVENT\r\n0 2 abc",
                "AIRMOUSE\r\nstart 0", "AIRMOUSE\r\ngyro 10 20 1", "AIRMOUSE\r\naccel 0.5 -1.25 -1",
                "AIRMOUSE\r\nstop 0", "PAINTEVENT\r\nmode 1", "PAINTEVENT\r\neraser true",
                "PAINTEVENT\r\nclear true", "REMOTESTATE\r\n0", "MOUSEEVENT\r\nposition 5 6",
                "Openfile\r\nOpen /sdcard/My%20Film.mp4 video/mp4", "CopyControl\r\ncopyfile /sdcard/a%20b.txt"};
        // Messages are compared one by one in call order, so one extra or missing message shifts
        // every later comparison.
        for (String e : expected)
            assertEquals(e, CorePeer.read(peer, ""));
    }

    @Test
    public void padMovesGoAsRelativeMovesATapAsClickAndLongPress() throws Exception {
        Socket peer = ScreensPeer.connect();
        RemoteController c = controller(peer, "1920\r\n1080\r\n");
        c.setMouseMode(0);
        c.setScale(1f, 1f);
        long t = SystemClock.uptimeMillis();
        c.handleTouch(touch(MotionEvent.ACTION_DOWN, t, 100, 100));
        c.handleTouch(touch(MotionEvent.ACTION_MOVE, t + 10, 110, 95));
        c.handleTouch(touch(MotionEvent.ACTION_UP, t + 400, 110, 95));
        // The move is 110 - 100 = 10 across and 95 - 100 = -5 down, each multiplied by the
        // controller's scale and cut to an int.
        assertEquals("MOUSEEVENT\r\nmove " + (int) (10 * c.scaleX) + " " + (int) (-5 * c.scaleY),
                CorePeer.read(peer, ""));
        c.handleTouch(touch(MotionEvent.ACTION_DOWN, t + 500, 50, 50), 1);
        c.handleTouch(touch(MotionEvent.ACTION_UP, t + 550, 52, 51), 1);
        // The tap, a drift of 2 by 1 pixels within 50 ms, must be reported as a click, and before
        // the long press.
        c.handleLongPress(touch(MotionEvent.ACTION_DOWN, t + 600, 50, 50));
        assertEquals("MOUSEEVENT\r\nclick", CorePeer.read(peer, ""));
        assertEquals("MOUSEEVENT\r\nlongpress", CorePeer.read(peer, ""));
    }

    @Test
    public void screenSizeReplyScalesAbsoluteTouches() throws Exception {
        Socket peer = ScreensPeer.connect();
        RemoteController c = controller(peer, "1920\r\n1080\r\n");
        int phoneWidth = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        assertEquals(1920, c.width);
        assertEquals(1080, c.height);
        assertEquals(1920f / phoneWidth, c.scaleX, 0.001f);
        c.setMouseMode(1);
        c.setViewport(1f, 1f, 960, 540);
        c.handleTouch(touch(MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), 480, 135));
        // The 960x540 viewport maps onto the 1920x1080 box: 480 * 1920 / 960 = 960 and 135 * 1080
        // / 540 = 270.
        assertEquals("TOUCHEVENT\r\ndown 960 270", CorePeer.read(peer, ""));
    }

    @Test
    public void unreadableScreenSizeRepliesFallBackTo1280x720() throws Exception {
        Socket peer = ScreensPeer.connect();
        // The first line is not a number and the second has no line end, so both dimensions fall
        // back.
        RemoteController c = controller(peer, "wide\r\n720");
        assertEquals(1280, c.width);
        assertEquals(720, c.height);
    }
}
