package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;

import com.jcast.client.R;
import com.zalletia.escreen.util.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTilesAndTabsAndAsksTheFinderForABox() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] shown = {R.id.ll_devicelist, R.id.layout_emylive, R.id.layout_escreen, R.id.layout_key_mouse,
                R.id.layout_mirror_tv, R.id.ll_setting, R.id.ll_file_share, R.id.layout_directory,
                R.id.layout_image, R.id.layout_audio, R.id.layout_video, R.id.layout_document};
        for (int id : shown) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.layout_apk).getVisibility());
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
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, R.id.layout_escreen);
        // Started so far, newest first: one screen-capture consent (not two), then the finder.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent consent = ((MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                .createScreenCaptureIntent();
        assertEquals(consent.getComponent(), app.getNextStartedActivity().getComponent());
        assertEquals(FindDeviceActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    }

    private static void tap(MainActivity activity, int id) throws Exception {
        CorePeer.pastClickGuard();
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void imageTabShowsAlbumsVideoTabVideosAndBackFromAnAlbumTheAlbums() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File album = new File(root, "DCIM/Camera");
        File video = new File(root, "Movies/clip.mp4");
        album.mkdirs();
        video.getParentFile().mkdirs();
        new FileOutputStream(new File(album, "a.jpg")).close();
        new FileOutputStream(video).close();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, R.id.layout_directory);
        CorePeer.waitFor(() -> activity.permissionsGranted
                && FileManager.getInstance(activity).getVideoFiles().size() == 1);

        tap(activity, R.id.layout_video);
        assertEquals(Arrays.asList(video), activity.displayedFiles);
        tap(activity, R.id.layout_image);
        assertEquals(Arrays.asList(album), activity.displayedFiles);
        activity.onItemClick(activity.gridView, null, 0, 0);
        assertEquals(new File(album, "a.jpg"), activity.displayedFiles.get(0));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(Arrays.asList(album), activity.displayedFiles);
    }
}
