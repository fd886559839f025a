/*
 * Robolectric tests of EMyLiveActivity that check what a box on loopback receives. LoopbackBox
 * takes the app's command connection and UDP 48689. The tests read its command text and rebuilt
 * frames while they drive the activity's lifecycle, its surface callbacks and ShadowCamera preview
 * callbacks. setUp adds camera 0 (facing back, 90) through EMyLiveActivity9Test.addCamera before
 * each test. tearDown then finishes the activity if needed, closes the box and clears the camera
 * list. With the JpegYuvImage shadow active, preview bytes become decodable JPEGs, so a camera
 * frame can be told apart from the first frame sent.
 */
package com.zalletia.emylive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belnenex.util.ClickGuard;
import com.jcast.client.R;
import com.zalletia.belnenex.ContextApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The old camera screen: the same start, frames and finish; nothing without a camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JpegYuvImage.class)
public class EMyLiveActivityTest {
    /**
     * Made again for every test; the box must exist before the activity is built so the app finds
     * its connection.
     */
    LoopbackBox box;
    /**
     * Stays null when a test fails before building the activity, which is why tearDown checks it.
     */
    EMyLiveActivity activity;

    @Before
    public void setUp() throws Exception {
        box = new LoopbackBox((ContextApp) RuntimeEnvironment.getApplication(), "Old");
        EMyLiveActivity9Test.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
    }

    @After
    public void tearDown() throws Exception {
        // The close-button and no-camera tests leave the activity already finishing, so finish is
        // called only when it is not.
        if (activity != null && !activity.isFinishing()) activity.finish();
        // Frees UDP 48689; the next test's LoopbackBox binds the same port and would otherwise
        // wait in its retry loop.
        box.close();
        // Camera info is static shadow state, so without this the camera that setUp adds would
        // pile up across tests.
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void streamsPreviewFramesBetweenStartAndFinish() throws Exception {
        activity = Robolectric.buildActivity(EMyLiveActivity.class).setup().get();
        // awaitCommand returns all text read so far, so startsWith checks that START is the first
        // thing the app sent.
        assertTrue(box.awaitCommand(EMyLiveActivity9Test.START, 1).startsWith(EMyLiveActivity9Test.START));
        // This frame arrives before any preview callback, so it is kept as the picture that a
        // camera frame must differ from.
        byte[] standby = box.nextFrame().jpeg;

        SurfaceView view = activity.findViewById(R.id.cameraview);
        // Robolectric creates no surface by itself, so each registered callback gets
        // surfaceChanged at 640x480 by hand, and the next line checks that this started the
        // preview.
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 640, 480);
        }
        assertTrue(shadowOf(EMyLiveActivity.camera).isPreviewing());
        Camera.Size size = EMyLiveActivity.camera.getParameters().getPreviewSize();
        // NV21 needs width*height*3/2 bytes, e.g. 640x480 gives 460800; all zeros, so JpegYuvImage
        // encodes a black picture.
        shadowOf(EMyLiveActivity.camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        boolean cameraFrame = false;
        // Frames already on their way may still be standby pictures, so up to 30 are read, each
        // wait lasting up to 3 s, until one differs.
        for (int i = 0; i < 30 && !cameraFrame; i++) {
            cameraFrame = !Arrays.equals(standby, box.nextFrame().jpeg);
        }
        assertTrue(cameraFrame);

        // lastClickTime is a static field and may hold a click from an earlier test; setting it
        // far in the past keeps that click from being compared with this one.
        ReflectionHelpers.setStaticField(ClickGuard.class, "lastClickTime", -10000L);
        activity.findViewById(R.id.camora_close).performClick();
        String commands = box.awaitCommand(EMyLiveActivity9Test.FINISH, 4);
        // The wait stops at the fourth FINISH, so this only shows that the text read so far holds
        // exactly four.
        assertEquals(4, LoopbackBox.count(commands, EMyLiveActivity9Test.FINISH));
    }

    @Test
    public void closingReleasesTheFrameSocket() throws Exception {
        activity = Robolectric.buildActivity(EMyLiveActivity.class).setup().get();
        // Waiting for one frame makes sure the frame socket is open and sending before the close
        // is clicked.
        box.nextFrame();
        activity.findViewById(R.id.camora_close).performClick();
        // Checked right after performClick, with no waiting, so the socket must be closed within
        // the click handling.
        assertTrue(EMyLiveActivity.udpSocket.isClosed());
    }

    /** The frame thread runs on through a pause, so the resume registers no receiver again. */
    @Test
    public void aSecondPauseStillStopsTheOrientationListener() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Without an accelerometer no orientation listener could be registered, and the counts
        // below would prove nothing.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<EMyLiveActivity> controller = Robolectric.buildActivity(EMyLiveActivity.class).setup();
        activity = controller.get();
        box.nextFrame();
        controller.pause().resume();
        // After one pause and resume, exactly one listener is registered, not two.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        controller.pause();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    @Config(shadows = EMyLiveActivity9Test.NoCamera.class)
    public void noCameraFinishesWithoutStreaming() throws Exception {
        // Removes the camera that setUp added, so the activity starts with no camera at all.
        ShadowCamera.clearCameraInfo();
        activity = Robolectric.buildActivity(EMyLiveActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        // A short 500 ms window; the text gathered must not contain START.
        assertFalse(box.awaitCommand(EMyLiveActivity9Test.START, 1, 500).contains(EMyLiveActivity9Test.START));
        // 400 ms with no full stream datagram on the frame port.
        assertTrue(box.noFrameWithin(400));
    }
}
