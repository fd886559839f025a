/*
 * Drives RemotePlayerBackward under Robolectric against a MediaBox whose answer function maps each
 * received command c to a reply, or to null. playWith points the app at the second of three songs
 * and creates the box before the activity. It then waits until the polled 90000 ms of 180000 ms
 * and volume 7 of 15 are on screen. Tests press controls or call seek-bar listeners and compare
 * box.next(prefix) with the full command expected. Some tests instead feed handler messages by
 * hand with pollPosition off. tearDown finishes whatever player and box a test left set.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Message;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

/** The pro audio player (RemotePlayerBackward, pro feature on) against a loopback box. */
@RunWith(RobolectricTestRunner.class)
public class MediaProPlayerTest {
    /**
     * Each test gets a fresh folder, so songs can create its "media" folder once per test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
    private MediaBox box;
    private RemotePlayerBackward player;

    /**
     * Both fields are null-checked because some tests never create a box, and the error test
     * clears player after the activity has already finished itself.
     */
    @After
    public void tearDown() throws Exception {
        if (player != null) player.finish();
        if (box != null) box.close();
    }

    /** Starts the player against a box answering with the given replies; waits for 01:30 of 03:00 at volume 7/15. */
    private void playWith(Function<String, String> replies) throws Exception {
        // songs returns b.mp3, so the player starts on the middle one of a, b and c; the root dir
        // must be set before the activity is built.
        app.setRootDir(MediaRemotePlayerTest.songs(tmp, "mp3"));
        // The box exists before setup, so the player's first queries reach it.
        box = new MediaBox(app);
        box.answer = replies;
        player = Robolectric.buildActivity(RemotePlayerBackward.class).setup().get();
        SeekBar progress = player.findViewById(R.id.mediacontroller_progress), volume = player.findViewById(R.id.volumn_progress);
        // A progress of 90000 ms is 01:30, and the maximum of 180000 ms shows as 03:00 in the
        // total-time view.
        MediaBox.waitFor(() -> progress.getProgress() == 90000 && volume.getMax() == 15
                && "03:00".equals(((TextView) player.findViewById(R.id.time)).getText().toString()));
        assertEquals(180000, progress.getMax());
        assertEquals(7, volume.getProgress());
        assertEquals("01:30", ((TextView) player.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void playsOverTheTaggedRepliesAndGoesOnAtTrackEnd() throws Exception {
        // getAndSet hands out the stored position once and resets it to 90000, so a value set
        // later answers exactly one position query.
        AtomicReference<String> position = new AtomicReference<>("90000");
        // Version 23 selects the tagged protocol: one line carrying all three tags answers each of
        // the duration, position and volume queries. Only the position query consumes the shared
        // position value; any other command gets null.
        playWith(c -> c.equals("serverinfo\r\nserverinfo ") ? "name:box version:23"
                : c.matches("MediaControl\r\nget(MediaDuration|CurrentPosition|CurrentVolume) ")
                ? "CurrentPosition:" + (c.endsWith("Position ") ? position.getAndSet("90000") : "90000")
                + " CurrentVolume:7/15 MediaDuration:180000" : null);
        assertTrue(player.newProtocol);
        // The indexes below wrap at 3, the number of mp3 files songs creates; notes.txt is not
        // counted.
        List<File> list = player.fileAdapter.files;

        SeekBar progress = player.findViewById(R.id.mediacontroller_progress), volume = player.findViewById(R.id.volumn_progress);
        // Robolectric delivers no touch, so the progress is set and onStopTrackingTouch is called
        // directly; the seek carries the bar's value in milliseconds.
        progress.setProgress(30000);
        shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
        assertEquals("MediaControl\r\nseekTo 30000", box.next("MediaControl\r\nseekTo"));
        volume.setProgress(3);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertEquals("MediaControl\r\nsetVolume 3", box.next("MediaControl\r\nsetVolume"));

        // Next opens (start + 1) % 3, so a start of 2 wraps to index 0.
        int start = player.currentIndex;
        player.findViewById(R.id.next).performClick();
        assertEquals(MediaRemotePlayerTest.open(list.get((start + 1) % 3)), box.next("Openfile"));

        // "previous" in random mode plays a song of the list.
        player.playMode = 2;
        // The pick is random, so the expected file is read back from currentIndex after the click.
        player.findViewById(R.id.prev).performClick();
        assertEquals(MediaRemotePlayerTest.open(list.get(player.currentIndex)), box.next("Openfile"));

        // The box reports the end once (-2, to the position query): in list mode the next song opens.
        player.playMode = 1;
        MediaBox.waitFor(() -> !player.needsRefresh); // the volume query after a change of song is answered
        // The next file is worked out before the end is reported, because opening it moves
        // currentIndex.
        File next = list.get((player.currentIndex + 1) % 3);
        // The next position query alone returns -2; the one after it gets 90000 again.
        position.set("-2");
        assertEquals(MediaRemotePlayerTest.open(next), box.next("Openfile"));
    }

    @Test
    public void readsTheBareRepliesOfAnOldBox() throws Exception {
        // An old box is asked with separate commands and answers each with a bare value; the same
        // waits in playWith pass, so the bare values fill the same views.
        playWith(c -> {
            switch (c) {
                case "serverinfo\r\nserverinfo ": return "version:22";
                case "MediaControl\r\ngetDuration ": return "180000";
                case "MediaControl\r\ngetCurrentPos ": return "90000";
                case "MediaControl\r\ngetVolume ": return "7/15";
                default: return null;
            }
        });
        // Version 22 keeps the old command set.
        assertFalse(player.newProtocol);
    }

    @Test
    public void errorReportsCloseThePlayerOnlyAfterTenSeconds() throws Exception {
        app.setRootDir(MediaRemotePlayerTest.songs(tmp, "mp3"));
        player = Robolectric.buildActivity(RemotePlayerBackward.class).setup().get();
        // With polling off, the position fields set below stay as the test sets them.
        player.pollPosition = false; // the poller leaves position alone
        Thread.sleep(20);
        // Messages with what 0 are handed straight to handleMessage, so each call processes
        // exactly one report.
        RemotePlayerBackwardHandler handler = (RemotePlayerBackwardHandler) player.handler;
        // A position of -1 is an error report; the first one only starts the timer in
        // errorStartTime.
        player.position = -1;
        handler.handleMessage(Message.obtain(handler, 0));
        assertFalse(player.isFinishing());
        player.position = 1000; // a normal report clears the timer
        handler.handleMessage(Message.obtain(handler, 0));
        // -1 in errorStartTime means no error timer is running.
        assertEquals(-1, player.errorStartTime);

        player.position = -1;
        handler.handleMessage(Message.obtain(handler, 0));
        // Moving the start 10000 ms back makes the next error report see ten seconds elapsed, so
        // the player finishes with the checkout toast.
        player.errorStartTime -= 10000;
        handler.handleMessage(Message.obtain(handler, 0));
        assertTrue(player.isFinishing());
        assertEquals(app.getString(R.string.checkout), ShadowToast.getTextOfLatestToast());
        // Cleared so tearDown does not finish the activity a second time.
        player = null;
    }

    @Test
    public void rewindAndFastForwardStepFromThePolledPosition() throws Exception {
        playWith(c -> c.equals("serverinfo\r\nserverinfo ") ? "version:23"
                : c.matches("MediaControl\r\nget(MediaDuration|CurrentPosition|CurrentVolume) ")
                ? "CurrentPosition:90000 CurrentVolume:7/15 MediaDuration:180000" : null);
        // The step is 5000 ms from the polled 90000: forward sends 95000, and rewind then sends
        // 85000 rather than 90000, because the poll still reports 90000.
        player.findViewById(R.id.ffwd).performClick();
        assertEquals("MediaControl\r\nseekTo 95000", box.next("MediaControl\r\nseekTo"));
        player.findViewById(R.id.rew).performClick();
        assertEquals("MediaControl\r\nseekTo 85000", box.next("MediaControl\r\nseekTo"));
    }

    @Test
    public void pollingGoesOnWhenTheBoxHangsUp() throws Exception {
        app.setRootDir(MediaRemotePlayerTest.songs(tmp, "mp3"));
        box = new MediaBox(app);
        box.peer.shutdownOutput(); // every read of the app's socket ends at once
        player = Robolectric.buildActivity(RemotePlayerBackward.class).setup().get();
        // This returns only once a duration query reaches the box, showing queries keep going out
        // after every reply read has ended.
        box.next("MediaControl\r\ngetMediaDuration");
    }
}
