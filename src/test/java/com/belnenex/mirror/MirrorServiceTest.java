/*
 * Robolectric tests of the screen mirror service against a loopback box. Each test creates the
 * service, waits on the main looper for the session to report mirroring, and then drives it with a
 * bitmap, broadcasts, a box message or a missing socket. tearDown destroys the service unless the
 * test already did, then closes the box.
 */
package com.belnenex.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.zalletia.belnenex.ContextApp;
import com.zalletia.emylive.LoopbackBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The screen mirror service: its ScreenCap session, status codes, retries and pause/resume. */
@RunWith(RobolectricTestRunner.class)
public class MirrorServiceTest {
    static final String START = "ScreenCap\r\nstart\r\n\r\n";
    static final String FINISH = "ScreenCap\r\nfinish\r\n\r\n";
    ContextApp app;
    LoopbackBox box;
    ServiceController<AndroidMirrorScreenCaptureService> controller;
    AndroidMirrorScreenCaptureService service;
    /**
     * Set by the test that destroys the service itself, so tearDown does not destroy it a second
     * time.
     */
    boolean destroyed;

    @Before
    public void setUp() throws Exception {
        app = (ContextApp) RuntimeEnvironment.getApplication();
        box = new LoopbackBox(app, "Box");
    }

    @After
    public void tearDown() throws Exception {
        if (!destroyed) controller.destroy();
        box.close();
    }

    /** Runs the main looper, 500 ms of its clock at a time, until done (the session answers from its own thread). */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds: about 2 s of real sleep and 50 s of looper time before it gives up
        // and returns false.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        return done.getAsBoolean();
    }

    void startService() throws InterruptedException {
        controller = Robolectric.buildService(AndroidMirrorScreenCaptureService.class).create();
        service = controller.get();
    }

    @Test
    public void mirrorsToTheBoxThenGoesHomeAndUndoesAllWhenDestroyed() throws Exception {
        startService();
        assertTrue(MirrorHelper.getInstance().isRunning());
        // The box must receive the session's start command before mirroring is reported.
        assertTrue(box.awaitCommand(START, 1).startsWith(START));
        assertTrue(waitFor(() -> service.mirroring));
        // Once mirroring starts, the service is expected to send the user to the home screen.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals("Mirroring to Box", ShadowToast.getTextOfLatestToast());

        Bitmap screen = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.BLUE);
        service.sendBitmap(screen);
        byte[] jpeg = box.nextFrame().jpeg;
        // The first two bytes of a frame sent to the box must be the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        controller.destroy();
        destroyed = true;
        assertTrue(box.awaitCommand(FINISH, 1).contains(FINISH));
        assertFalse(MirrorHelper.getInstance().isRunning());
        assertFalse(service.mirroring);
    }

    @Test
    public void stopMirrorPausesAndStartMirrorResumes() throws Exception {
        startService();
        assertTrue(waitFor(() -> service.mirroring));
        app.sendBroadcast(new Intent(AndroidMirrorScreenCaptureService.ACTION_STOP_MIRROR));
        // Runs the broadcast receiver on the main looper before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.mirroring);
        assertTrue(box.awaitCommand(FINISH, 1).contains(FINISH));

        app.sendBroadcast(new Intent(AndroidMirrorScreenCaptureService.ACTION_START_MIRROR));
        assertTrue(waitFor(() -> service.mirroring));
        // After pausing and resuming, the box should have received the start command twice in all.
        assertEquals(2, LoopbackBox.count(box.awaitCommand(START, 2), START));
        // A pause must not stop the service itself.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theBoxFinishingEndsTheMirror() throws Exception {
        startService();
        assertTrue(waitFor(() -> service.mirroring));
        box.send(FINISH);
        // A finish command from the box makes the service stop itself.
        assertTrue(waitFor(() -> shadowOf(service).isStoppedBySelf()));
        assertFalse(service.mirroring);
    }

    @Test
    public void aFailedStartIsRetriedUntilSixAttemptsThenStops() throws Exception {
        // Clears the app's socket before the service starts, so every start attempt fails. The
        // service is then expected to give up after its sixth attempt and stop itself.
        app.setSocket(null, null, 0);
        startService();
        assertTrue(waitFor(() -> shadowOf(service).isStoppedBySelf()));
        assertEquals(6, service.retryCount);
        assertFalse(service.mirroring);
    }
}
