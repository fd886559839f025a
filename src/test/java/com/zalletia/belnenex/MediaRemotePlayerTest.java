/*
 * Drives RemotePlayer against a MediaBox that answers the single getPlayingInfo query with
 * space-separated fields, the first three being duration, position and volume. It also holds the
 * songs and open helpers the other player tests share. The first test covers polling, pause and
 * play, both seek paths, volume, the end of track and back. The second feeds handler messages by
 * hand with no box and reads each Openfile command through MediaBox.started(). The third checks
 * that polling still sends queries after the box stops answering.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Message;
import android.view.View;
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
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The audio player (RemotePlayer, pro feature off) against a loopback box. */
@RunWith(RobolectricTestRunner.class)
public class MediaRemotePlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
    private MediaBox box;
    /**
     * Kept so tearDown can pause the activity, which stops its poller.
     */
    private ActivityController<RemotePlayer> controller;
    private RemotePlayer player;

    @After
    public void tearDown() throws Exception {
        if (player != null) {
            player.finish();
            controller.pause(); // stops the poller
        }
        if (box != null) box.close();
    }

    /** Three songs and a text file in one folder; the player opens on the second song. */
    static File songs(TemporaryFolder tmp, String ext) throws Exception {
        File dir = tmp.newFolder("media");
        for (String n : new String[]{"a", "b", "c"}) new File(dir, n + "." + ext).createNewFile();
        new File(dir, "notes.txt").createNewFile();
        return new File(dir, "b." + ext);
    }

    /**
     * Builds the Openfile command expected for a file: the encoded absolute path and its MIME type
     * separated by a space.
     */
    static String open(File f) {
        return "Openfile\r\nOpen " + FileNameEncoder.encode(f.getAbsolutePath()) + " " + MimeTypes.getMimeType(f.getAbsolutePath());
    }

    @Test
    public void playsSeeksSetsVolumeAndGoesOnAtTrackEnd() throws Exception {
        app.setRootDir(songs(tmp, "mp3"));
        box = new MediaBox(app);
        // As in the pro test, getAndSet makes a changed reply answer one query, after which it
        // reverts to position 90000.
        AtomicReference<String> info = new AtomicReference<>("180000 90000 7 3 1");
        box.answer = c -> c.equals("MediaControl\r\ngetPlayingInfo ") ? info.getAndSet("180000 90000 7 3 1") : null;
        player = (controller = Robolectric.buildActivity(RemotePlayer.class).setup()).get();
        TextView now = player.findViewById(R.id.time_current), total = player.findViewById(R.id.time);
        SeekBar progress = player.findViewById(R.id.mediacontroller_progress), volume = player.findViewById(R.id.volumn_progress);
        MediaBox.waitFor(() -> progress.getProgress() == 90000 && progress.getMax() == 180000);
        assertEquals("01:30", now.getText().toString());
        assertEquals("03:00", total.getText().toString());
        assertEquals(7, volume.getProgress());
        assertEquals(View.VISIBLE, player.findViewById(R.id.pause).getVisibility());

        // The prefix "MediaControl\r\np" matches both pause and play, so the order of those
        // commands is checked too.
        player.findViewById(R.id.pause).performClick();
        assertEquals("MediaControl\r\npause ", box.next("MediaControl\r\np"));
        // Fast forward from the polled 90000 ms sends 95000 and no play command.
        player.findViewById(R.id.ffwd).performClick();
        assertEquals("MediaControl\r\nseekTo 95000", box.next("MediaControl\r\nseekTo"));
        // Seeking with the bar sends the seek and then play.
        progress.setProgress(60000);
        shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
        assertEquals("MediaControl\r\nseekTo 60000", box.next("MediaControl\r\nseekTo"));
        assertEquals("MediaControl\r\nplay ", box.next("MediaControl\r\np"));
        volume.setProgress(10);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertEquals("MediaControl\r\nsetVolume 10", box.next("MediaControl\r\nsetVolume"));

        // The box reports the end once (position -2): in list mode the next song opens.
        List<File> list = player.adapter.files;
        File next = list.get((player.currentIndex + 1) % list.size());
        // Position -2 in the second field marks the end of the track for one poll.
        info.set("180000 -2 7 5 0");
        assertEquals(open(next), box.next("Openfile"));
        // The title follows the newly opened song.
        MediaBox.waitFor(() -> next.getName().equals(((TextView) player.findViewById(R.id.musictitle)).getText().toString()));

        player.findViewById(R.id.back).performClick();
        // The test expects two finish commands before the activity is finishing.
        assertEquals("MediaControl\r\nfinish ", box.next("MediaControl\r\nfinish"));
        assertEquals("MediaControl\r\nfinish ", box.next("MediaControl\r\nfinish"));
        assertTrue(player.isFinishing());
    }

    @Test
    public void trackEndFollowsTheLoopMode() throws Exception {
        app.setRootDir(songs(tmp, "mp3"));
        player = (controller = Robolectric.buildActivity(RemotePlayer.class).setup()).get();
        // A handler built here and called directly processes each message synchronously; no box is
        // needed because the commands are read from MediaBox.started().
        RemotePlayerHandler handler = new RemotePlayerHandler(player);
        List<File> list = player.adapter.files;
        int start = player.currentIndex;
        // This first call discards anything recorded earlier, so each later call returns only the
        // Openfile command sent by the message just handled, followed by a blank line.
        MediaBox.started();
        // The end marker stays set for all three messages below.
        player.position = -2;

        player.playMode = 0; // one: the same song again
        handler.handleMessage(Message.obtain(handler, 0));
        assertEquals(open(list.get(start)) + "\r\n\r\n", MediaBox.started());
        assertEquals(start, player.currentIndex);

        player.playMode = 1; // all: the next one, wrapping
        handler.handleMessage(Message.obtain(handler, 0));
        // For example a start of 2 wraps to 0.
        assertEquals((start + 1) % 3, player.currentIndex);
        assertEquals(open(list.get(player.currentIndex)) + "\r\n\r\n", MediaBox.started());

        player.playMode = 2; // random: any song of the list, shown as the title
        handler.handleMessage(Message.obtain(handler, 0));
        // The random pick is read back from currentIndex.
        File picked = list.get(player.currentIndex);
        assertEquals(open(picked) + "\r\n\r\n", MediaBox.started());
        assertEquals(picked.getName(), ((TextView) player.findViewById(R.id.musictitle)).getText().toString());
    }

    @Test
    public void pollingStartsWhenTheBoxHangsUp() throws Exception {
        app.setRootDir(songs(tmp, "mp3"));
        box = new MediaBox(app);
        box.peer.shutdownOutput(); // every read of the app's socket ends at once
        player = (controller = Robolectric.buildActivity(RemotePlayer.class).setup()).get();
        // Returns once a getPlayingInfo query reaches the box after its reads have ended.
        box.next("MediaControl\r\ngetPlayingInfo");
    }
}
