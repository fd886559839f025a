/*
 * Robolectric tests of the air-mouse screen. The screen talks to a peer socket opened by
 * ScreensPeer.connect(), and each test checks the text commands the peer reads: the start command,
 * press state from touches and accelerometer tilts, and the volume. The last test checks that a
 * box picked from the finder which does not answer closes the screen with an error toast and
 * leaves the app without a socket.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.jcast.client.R;
import com.zalletia.belnenex.tvremote.ScreensPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class AirMouseActivityTest {

    /**
     * Sends one accelerometer reading with sideways tilt x and gravity on z.
     */
    private static void tilt(AirMouseActivity mouse, float x) {
        mouse.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{x, 0, 9.8f}).build());
    }

    @Test
    public void padPressAndReleaseThenMovesReportNoPress() throws Exception {
        Socket peer = ScreensPeer.connect();
        AirMouseActivity mouse = Robolectric.buildActivity(AirMouseActivity.class).setup().get();
        assertEquals("AIRMOUSE\r\nstart 0", CorePeer.read(peer, "AIRMOUSE"));
        android.view.View pad = mouse.findViewById(R.id.full_touchPad_mouse);

        mouse.onTouch(pad, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The regex drops everything up to the last space, leaving only the last value of the
        // accel command: "0" after the press.
        assertEquals("0", CorePeer.read(peer, "AIRMOUSE\r\naccel").replaceAll("^[\\s\\S]* ", ""));
        mouse.onTouch(pad, MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        // Releasing the pad reports "1".
        assertEquals("1", CorePeer.read(peer, "AIRMOUSE\r\naccel").replaceAll("^[\\s\\S]* ", ""));

        tilt(mouse, 2);
        tilt(mouse, 4);
        // Two tilts with no touch must report "-1", so a move after the release carries no press.
        assertEquals("-1", CorePeer.read(peer, "AIRMOUSE\r\naccel").replaceAll("^[\\s\\S]* ", ""));
    }

    @Test
    public void volumeBarSendsTheVolumeOnRelease() throws Exception {
        Socket peer = ScreensPeer.connect();
        AirMouseActivity mouse = Robolectric.buildActivity(AirMouseActivity.class).setup().get();
        SeekBar volume = (SeekBar) mouse.findViewById(R.id.vol_progresss);
        volume.setProgress(6);
        // The volume is sent only when tracking stops, not when the progress changes.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertEquals("MediaControl\r\nsetVolume 6", CorePeer.read(peer, "MediaControl"));
    }

    @Test
    public void aPickedBoxThatDoesNotAnswerClosesTheScreen() throws Exception {
        ScreensPeer.connect();
        AirMouseActivity mouse = Robolectric.buildActivity(AirMouseActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        int port;
        // Binds a free port and closes it at once, so nothing listens there when the screen
        // connects.
        try (ServerSocket gone = new ServerSocket(0)) {
            port = gone.getLocalPort();
        }
        shadowOf(mouse).receiveResult(shadowOf(mouse).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("deviceIp", "127.0.0.1").putExtra("devicePort", port));
        assertTrue(mouse.isFinishing());
        assertEquals(mouse.getString(R.string.connect_err_try_again), ShadowToast.getTextOfLatestToast());
        // The failed connection must leave the application's socket null.
        assertNull(((ContextApp) mouse.getApplication()).getSocket());
    }
}
