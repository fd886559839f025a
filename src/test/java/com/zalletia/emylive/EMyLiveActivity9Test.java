/*
 * Runs EMyLiveActivity9 against LoopbackBox, which collects the commands the activity writes and
 * the frames it streams. Cameras come from ShadowCamera with camera info added per test, and
 * preview frames are pushed by hand through the shadow's preview callback. JpegYuvImage is
 * installed as a shadow for every test. The tests cover the start, standby, preview and finish
 * order, socket release, torch and camera switch, a device with no camera, Wi-Fi loss and the
 * voice thread. setUp gives each test a fresh box and a back camera; tearDown finishes a running
 * activity, closes the box and clears the cameras.
 */
package com.zalletia.emylive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.net.wifi.WifiManager;
import android.os.Looper;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** Camera live (EMyLiveActivity9) against a box on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JpegYuvImage.class)
public class EMyLiveActivity9Test {
    /**
     * Command text the activity sends when the live starts, ending in a blank line.
     */
    static final String START = "ScreenCap\r\nstart\r\n\r\n";
    /**
     * Command text sent on close; the first test expects it four times.
     */
    static final String FINISH = "ScreenCap\r\nfinish\r\n\r\n";
    ContextApp app;
    LoopbackBox box;
    EMyLiveActivity9 activity;

    @Before
    public void setUp() throws Exception {
        app = (ContextApp) RuntimeEnvironment.getApplication();
        box = new LoopbackBox(app, "Box");
        // Camera 0 is back-facing, with its sensor mounted at 90 degrees.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
    }

    @After
    public void tearDown() throws Exception {
        if (activity != null && !activity.isFinishing()) activity.finish();
        box.close();
        // ShadowCamera keeps camera info statically, so it is cleared for the next test.
        ShadowCamera.clearCameraInfo();
    }

    static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    static void click(EMyLiveActivity9 activity, int id) {
        // Sets ClickGuard's last click time far in the past, so the guard never treats the click
        // as too fast.
        ReflectionHelpers.setStaticField(ClickGuard.class, "lastClickTime", -10000L);
        activity.findViewById(id).performClick();
    }

    /** The surface appears, then one preview frame of the camera's preview size arrives. */
    static void showPreviewFrame(EMyLiveActivity9 activity) {
        SurfaceView view = activity.findViewById(R.id.cameraview);
        SurfaceHolder holder = view.getHolder();
        // Each callback the activity added to the fake holder gets a 640x480 surface change; the
        // activity starts the preview in answer, as the assertion below checks.
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 480);
        }
        assertTrue(shadowOf(EMyLiveActivity9.camera).isPreviewing());
        feedFrame();
    }

    static void feedFrame() {
        Camera.Size size = EMyLiveActivity9.camera.getParameters().getPreviewSize();
        // A YUV 4:2:0 buffer is width * height * 3 / 2 bytes, so a 640x480 preview gives 460800.
        shadowOf(EMyLiveActivity9.camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
    }

    /** The first frame that is not the standby picture (rotation is the only mark of a camera frame here). */
    static LoopbackBox.Frame nextFrameWithRotation(LoopbackBox box, int rotation) throws Exception {
        // Frames already queued are dropped, so only frames sent after the preview are checked.
        box.drainFrames();
        // Up to 50 frames are checked before the search gives up.
        for (int i = 0; i < 50; i++) {
            LoopbackBox.Frame frame = box.nextFrame();
            if (frame.rotation == rotation) return frame;
        }
        throw new AssertionError("no frame with rotation " + rotation);
    }

    @Test
    public void streamsStandbyThenPreviewFramesBetweenStartAndFinish() throws Exception {
        activity = Robolectric.buildActivity(EMyLiveActivity9.class).setup().get();
        assertTrue(box.awaitCommand(START, 1).startsWith(START));
        // The standby picture comes first, with rotation 0 and 2803 bytes.
        LoopbackBox.Frame standby = box.nextFrame();
        assertEquals(0, standby.rotation);
        assertEquals(2803, standby.jpeg.length);

        showPreviewFrame(activity);
        // back camera, sensor at 90 degrees, screen upright: the box turns the picture by 270
        LoopbackBox.Frame frame = nextFrameWithRotation(box, 270);
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, frame.jpeg[0]);
        assertEquals((byte) 0xD8, frame.jpeg[1]);

        click(activity, R.id.camora_close);
        assertEquals(4, LoopbackBox.count(box.awaitCommand(FINISH, 4), FINISH));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingReleasesTheFrameSocket() throws Exception {
        activity = Robolectric.buildActivity(EMyLiveActivity9.class).setup().get();
        box.nextFrame();
        click(activity, R.id.camora_close);
        // The frame socket is a static field, so it can be checked after the activity has closed.
        assertTrue(EMyLiveActivity9.socket.isClosed());
    }

    @Test
    public void torchAndSwitchToTheFrontCamera() throws Exception {
        // A front camera at 270 degrees is added as camera 1, so switchover has a camera to go to.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        activity = Robolectric.buildActivity(EMyLiveActivity9.class).setup().get();
        showPreviewFrame(activity);
        click(activity, R.id.light);
        // The light button sets the running camera's flash mode to torch.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, EMyLiveActivity9.camera.getParameters().getFlashMode());

        click(activity, R.id.switchover);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(EMyLiveActivity9.camera).isPreviewing());
        box.drainFrames();
        feedFrame();
        // A frame of another size than the 2803-byte standby picture shows the front camera's
        // preview being streamed.
        assertTrue(box.nextFrame().jpeg.length != 2803);
    }

    /** With no camera the screen closes; nothing is started or streamed (the mend in onResume). */
    @Implements(Camera.class)
    public static class NoCamera extends ShadowCamera {
        /**
         * Camera.open() returns null, as on a device without a camera.
         */
        @Implementation
        protected static Camera open() {
            return null;
        }
    }

    @Test
    @Config(shadows = NoCamera.class)
    public void noCameraFinishesWithoutStreaming() throws Exception {
        // Drops the back camera that setUp added.
        ShadowCamera.clearCameraInfo();
        activity = Robolectric.buildActivity(EMyLiveActivity9.class).setup().get();
        assertTrue(activity.isFinishing());
        // Waits up to 500 ms for a START that must not come.
        assertFalse(box.awaitCommand(START, 1, 500).contains(START));
        assertTrue(box.noFrameWithin(400));
    }

    @Test
    public void wifiOffEndsTheLive() throws Exception {
        activity = Robolectric.buildActivity(EMyLiveActivity9.class).setup().get();
        box.awaitCommand(START, 1);
        // The broadcast reports Wi-Fi as disabled.
        Intent off = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
        app.sendBroadcast(off);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(box.awaitCommand(FINISH, 1).contains(FINISH));
    }

    @Test
    public void voiceGoesToTheSpeakerPortWhileOn() throws Exception {
        // The speaker socket takes a free loopback port, which the app is then told to send voice
        // to.
        try (DatagramSocket speaker = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            speaker.setSoTimeout(3000);
            app.setSpeakerPort(speaker.getLocalPort());
            // RECORD_AUDIO is granted before the activity starts, so the voice can record.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            activity = Robolectric.buildActivity(EMyLiveActivity9.class).setup().get();
            click(activity, R.id.speaker);
            DatagramPacket pcm = new DatagramPacket(new byte[1024], 1024);
            speaker.receive(pcm);
            // The first voice datagram must hold 320 bytes.
            assertEquals(320, pcm.getLength());
            click(activity, R.id.speaker);
            // The second click on the speaker button turns voice off.
            assertFalse(activity.voiceOn);
        }
    }

    /** Voice turned off before its thread has made the recorder: the recorder is still let go. */
    @Test
    public void voiceStoppedBeforeItRecordsReleasesTheRecorder() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Port 9 on loopback; nothing in the test reads what is sent there.
        AudioSendThread voice = new AudioSendThread("127.0.0.1", 9);
        // stopSending comes before start, the case where voice is turned off before the thread has
        // made its recorder.
        voice.stopSending();
        voice.start();
        voice.join(3000);
        // Reads the private recorder field by reflection.
        AudioRecord recorder = ReflectionHelpers.getField(voice, "audioRecord");
        // The uninitialized state shows the recorder was released.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
    }
}
