/*
 * Robolectric tests of EMyLiveProActivity against a LoopbackBox built the same way as in the old
 * screen's test. The snapshot test mounts storage, grants write permission and waits for START. It
 * shows a preview frame and waits for a frame with rotation 270. Then it clicks save and pumps the
 * main looper until the activity finishes. It then checks the saved file and the order of the
 * command text: the auth header first, then OpenImages, then the file name. The second test reads
 * the request codes from ShadowActivity's last permission request and feeds a grant back through
 * onRequestPermissionsResult.
 */
package com.zalletia.emylive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;

import com.jcast.client.R;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.FileNameEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** Pro camera live: the same stream, its own permission codes, after a snapshot the auth header and OpenImages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JpegYuvImage.class)
public class EMyLiveProActivityTest {
    /**
     * The test application, cast to ContextApp to set ports and read getPort for the expected auth
     * line.
     */
    ContextApp app;
    LoopbackBox box;
    EMyLiveProActivity activity;

    @Before
    public void setUp() throws Exception {
        app = (ContextApp) RuntimeEnvironment.getApplication();
        box = new LoopbackBox(app, "Pro");
        EMyLiveActivity9Test.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
    }

    @After
    public void tearDown() throws Exception {
        if (activity != null && !activity.isFinishing()) activity.finish();
        box.close();
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void snapshotSendsTheAuthHeaderAgainThenOpensThePictureOnTheBox() throws Exception {
        // The snapshot goes under getExternalStorageDirectory, which is read back below to find
        // the saved file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(EMyLiveProActivity.class).setup().get();
        assertTrue(box.awaitCommand(EMyLiveActivity9Test.START, 1).contains(EMyLiveActivity9Test.START));
        EMyLiveActivity9Test.showPreviewFrame(activity);
        EMyLiveActivity9Test.nextFrameWithRotation(box, 270);
        EMyLiveActivity9Test.click(activity, R.id.image_save);
        // The sleep gives background threads time and idle runs what they posted to the main
        // thread; 100 rounds of 20 ms allow about 2 s.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        String[] saved = new File(storage, "belnenex_image").list();
        // Exactly one file in belnenex_image, so an earlier run's leftover file would also fail
        // this.
        assertEquals(1, saved.length);
        assertTrue(saved[0].startsWith("mylive-"));
        String commands = box.awaitCommand("OpenImages", 1);
        // The header is the storage path, the app's port and onelong, ended by a blank line; its
        // position sets the start of the ordered search below.
        int auth = commands.indexOf("auth\r\n" + storage + " " + app.getPort() + " onelong\r\n\r\n");
        assertTrue(auth >= 0);
        // Searching from auth makes the check fail if OpenImages came only before the auth header.
        int open = commands.indexOf("OpenImages\r\n0\r\n1\r\n", auth);
        assertTrue(open > auth);
        // The name list is bracketed and passed through FileNameEncoder, and it must appear after
        // the OpenImages header.
        assertTrue(commands.indexOf(FileNameEncoder.encode("[" + saved[0] + "]"), open) > open);
    }

    @Test
    public void asksForMicrophoneAndStorageWithCodes2And3() throws Exception {
        // An open local UDP socket on a free port serves as the speaker port, so voice datagrams
        // have a target; try-with-resources closes it.
        try (DatagramSocket speaker = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            app.setSpeakerPort(speaker.getLocalPort());
            activity = Robolectric.buildActivity(EMyLiveProActivity.class).setup().get();
            EMyLiveActivity9Test.click(activity, R.id.speaker);
            // The speaker button asks with code 2, and the save button then asks with code 3.
            assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
            EMyLiveActivity9Test.click(activity, R.id.image_save);
            assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);

            // 0 is PackageManager.PERMISSION_GRANTED, so code 2 with a grant must turn voiceOn on.
            activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {0});
            assertTrue(activity.voiceOn);
        }
    }
}
