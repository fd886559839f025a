/*
 * Drives VideoPlayerActivity against a MediaBox giving tagged replies with version 23. The
 * playlist comes from the static MainActivity.selectedFiles and the start from the root dir.
 * Touching the seek bar turns pollPosition off until the finger lifts, and releasing it sends the
 * seek and turns polling back on. Next and previous open the neighbouring files and update the
 * title, volume up goes out as a key event, and play-in-background finishes without sending
 * finish.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;
import android.widget.TextView;

import com.jcast.client.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/** The video player (VideoPlayerActivity with VideoStatusUpdater) against a loopback box. */
@RunWith(RobolectricTestRunner.class)
public class MediaVideoPlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MediaBox box;

    @After
    public void tearDown() throws Exception {
        if (box != null) box.close();
    }

    @Test
    public void playsSeeksStepsAndGoesToTheBackground() throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        // b is b.mp4, and dir holds the three videos.
        File b = MediaRemotePlayerTest.songs(tmp, "mp4"), dir = b.getParentFile();
        app.setRootDir(b);
        // The list is static and shared by every test in the process, so it is cleared first.
        MainActivity.selectedFiles.clear();
        // With b as the root dir, playback starts in the middle: next gives c.mp4, and previous
        // from there gives b again.
        MainActivity.selectedFiles.addAll(Arrays.asList(new File(dir, "a.mp4"), b, new File(dir, "c.mp4")));
        box = new MediaBox(app);
        box.answer = c -> c.equals("serverinfo\r\nserverinfo ") ? "version:23"
                : c.matches("MediaControl\r\nget(MediaDuration|CurrentPosition|CurrentVolume) ")
                ? "CurrentPosition:90000 CurrentVolume:7/15 MediaDuration:180000" : null;
        VideoPlayerActivity video = Robolectric.buildActivity(VideoPlayerActivity.class).setup().get();
        SeekBar bar = video.findViewById(R.id.sb_duration);
        // 90000 of 180000 ms shows as 01:30 and 03:00.
        MediaBox.waitFor(() -> bar.getProgress() == 90000 && bar.getMax() == 180000);
        assertEquals("01:30", ((TextView) video.findViewById(R.id.tv_current)).getText().toString());
        assertEquals("03:00", ((TextView) video.findViewById(R.id.tv_max)).getText().toString());
        assertTrue(video.newProtocol);

        // Polling is off while a finger is on the bar.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        assertFalse(video.pollPosition);
        // Releasing sends the bar's 120000 ms and turns polling back on.
        bar.setProgress(120000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals("MediaControl\r\nseekTo 120000", box.next("MediaControl\r\nseekTo"));
        assertTrue(video.pollPosition);

        video.findViewById(R.id.ibutn_pause).performClick();
        assertEquals("MediaControl\r\npause ", box.next("MediaControl\r\np"));
        video.findViewById(R.id.ibutn_nextitem).performClick();
        assertEquals(MediaRemotePlayerTest.open(new File(dir, "c.mp4")), box.next("Openfile"));
        assertEquals("c.mp4", ((TextView) video.findViewById(R.id.videotitle)).getText().toString());
        video.findViewById(R.id.ibutn_lastitem).performClick();
        assertEquals(MediaRemotePlayerTest.open(b), box.next("Openfile"));
        video.findViewById(R.id.ibutn_volup).performClick();
        // 24 is Android's KEYCODE_VOLUME_UP, sent as a raw key event.
        assertEquals("KEYEVENT\r\n24", box.next("KEYEVENT"));

        // In the background the box goes on playing: no "finish" is sent.
        video.findViewById(R.id.playinbackground).performClick();
        assertTrue(video.isFinishing());
        // comes waits up to 600 for a matching command and is false when none arrives.
        assertFalse(box.comes("MediaControl\r\nfinish", 600));
    }

    @Test
    public void pollingGoesOnWhenTheBoxHangsUp() throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        app.setRootDir(MediaRemotePlayerTest.songs(tmp, "mp4"));
        box = new MediaBox(app);
        box.peer.shutdownOutput(); // every read of the app's socket ends at once
        // No tearDown finishes this activity, so the test finishes it itself after the duration
        // query arrives.
        VideoPlayerActivity video = Robolectric.buildActivity(VideoPlayerActivity.class).setup().get();
        box.next("MediaControl\r\ngetMediaDuration");
        video.finish();
    }
}
