/*
 * Checks MainActivity in Robolectric. The first test looks at which tiles and tabs a fresh start
 * shows, and at the finder the activity opens when no box is saved. The second taps the eScreen
 * tile and reads back the started activities, newest first. Taps go through tap, which deals with
 * the click guard first and then runs the main looper.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.view.View;

import com.jcast.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTilesAndTabsAndAsksTheFinderForABox() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // These are the twelve views a fresh start must show; the APK tile is checked separately
        // to stay hidden.
        int[] shown = {R.id.ll_devicelist, R.id.layout_emylive, R.id.layout_escreen, R.id.layout_key_mouse,
                R.id.layout_mirror_tv, R.id.ll_setting, R.id.ll_file_share, R.id.layout_directory,
                R.id.layout_image, R.id.layout_audio, R.id.layout_video, R.id.layout_document};
        for (int id : shown) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.layout_apk).getVisibility());
        // The directory tab starts out selected.
        assertTrue(activity.findViewById(R.id.layout_directory).isSelected());

        // No saved box: autoConnect asks FindDeviceActivity for one (request 10); cancelling it ends the app.
        ShadowActivity.IntentForResult finder = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FindDeviceActivity.class.getName(), finder.intent.getComponent().getClassName());
        assertEquals(10, finder.requestCode);
        shadowOf(activity).receiveResult(finder.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eScreenTileAsksForScreenCaptureOnce() throws Exception {
        // With overlay drawing allowed, the eScreen tap goes straight to the screen-capture
        // consent.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, R.id.layout_escreen);
        // Started so far, newest first: one screen-capture consent (not two), then the finder.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The consent intent is built here only to compare its component with the one that was
        // started.
        Intent consent = ((MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                .createScreenCaptureIntent();
        assertEquals(consent.getComponent(), app.getNextStartedActivity().getComponent());
        assertEquals(FindDeviceActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    }

    private static void tap(MainActivity activity, int id) throws Exception {
        // Called before each tap so the click guard does not drop it.
        CorePeer.pastClickGuard();
        activity.findViewById(id).performClick();
        // Runs what the click posted to the main looper before the test checks the results.
        ShadowLooper.idleMainLooper();
    }
}
