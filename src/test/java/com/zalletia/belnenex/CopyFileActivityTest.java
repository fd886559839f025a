/*
 * Tests CopyFileActivity against a loopback box that already holds the app's socket. copy()
 * connects ContextApp to a local ServerSocket, starts a thread that answers each "copypos" poll
 * with a scripted reply, then builds the activity for a saved file path. Each test waits on the
 * main looper until the screen shows a percentage or finishes, then checks the final toast, which
 * follows the status field at the end of the reply. close() shuts the peer and the server after
 * every test, which also ends the reply thread through its swallowed exception.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 5: the copy-progress screen polls the box on the app's socket until the box reports an end. */
@RunWith(RobolectricTestRunner.class)
public class CopyFileActivityTest {
    private ServerSocket server;
    private Socket peer;
    /**
     * The path passed as saveFile; the folder test replaces it with a directory before calling
     * copy.
     */
    private File saved = new File(Environment.getExternalStorageDirectory(), "clip.mp4");

    /** Starts the screen against a box that answers each "copypos" poll with the next reply (the last repeats). */
    private CopyFileActivity copy(String... replies) throws Exception {
        // Backlog 1 is enough, because only the app's one socket connects.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        // The app gets the client end before the activity exists, so the screen finds an open
        // socket to poll on.
        app.setSocket(new Socket(server.getInetAddress(), server.getLocalPort()), "127.0.0.1", server.getLocalPort());
        // accept returns at once, because the client socket above has already connected.
        peer = server.accept();
        new Thread(() -> {
            try {
                // Replies are used one per poll, and Math.min holds the index at the last one:
                // with two replies, poll 0 gets the first and polls 1, 2 and so on all get the
                // second.
                for (int i = 0; ; i++) {
                    // read blocks until the next poll and skips any other command; once the socket
                    // closes it throws, which ends the loop.
                    CorePeer.read(peer, "CopyControl\r\ncopypos ");
                    CorePeer.reply(peer, replies[Math.min(i, replies.length - 1)]);
                }
            } catch (Exception closed) {
            }
        }).start();
        // The file must exist before the activity starts; createNewFile just returns false if it
        // already does.
        saved.createNewFile();
        Intent intent = new Intent().putExtra("saveFile", saved.getPath());
        return Robolectric.buildActivity(CopyFileActivity.class, intent).setup().get();
    }

    @After
    public void close() throws Exception {
        peer.close();
        server.close();
    }

    @Test
    public void showsProgressThenTheEnd() throws Exception {
        // A stale line before the reply's tag does not shift its fields.
        CopyFileActivity a = copy("stale\r\ngetCopyProgress\r\nclip.mp4\r\n40\r\nN\r\n",
                "getCopyProgress\r\nclip.mp4\r\n100\r\nT\r\n");
        // Checked right after setup, without waiting on any poll.
        assertEquals("clip.mp4", a.fileNameView.getText().toString());
        // The first reply's 40 shows as "40%" even though a stale line comes before the
        // getCopyProgress tag.
        CorePeer.waitFor(() -> a.progressTextView.getText().toString().equals("40%"));
        // T in the second reply ends the screen; both the finish and the toast go through the
        // looper, so the condition waits for both.
        CorePeer.waitFor(() -> a.isFinishing() && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("100%", a.progressTextView.getText().toString());
        assertEquals(100, a.progressBar.getProgress());
        // On success the toast is the file name, the save_file string and the Upload folder under
        // external storage.
        assertEquals("clip.mp4" + a.getString(com.jcast.client.R.string.save_file)
                + Environment.getExternalStorageDirectory().getAbsolutePath() + "/Upload",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorEndsTheScreen() throws Exception {
        CopyFileActivity a = copy("getCopyProgress\r\nclip.mp4\r\n10\r\nE\r\n");
        CorePeer.waitFor(() -> a.isFinishing() && ShadowToast.getTextOfLatestToast() != null);
        // On error the order differs: save_file comes first, then the name and the error string.
        assertEquals(a.getString(com.jcast.client.R.string.save_file) + "clip.mp4"
                + a.getString(com.jcast.client.R.string.error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noSpaceOnTheBoxEndsTheScreen() throws Exception {
        CopyFileActivity a = copy("getCopyProgress\r\nclip.mp4\r\n0\r\nSD\r\n");
        CorePeer.waitFor(() -> a.isFinishing() && ShadowToast.getTextOfLatestToast() != null);
        // An SD status gives the name, then save_file, then server_space.
        assertEquals("clip.mp4" + a.getString(com.jcast.client.R.string.save_file)
                + a.getString(com.jcast.client.R.string.server_space), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void folderCopyShowsEachFileNameOnce() throws Exception {
        // With a directory as saveFile, the replies name the files inside it in turn.
        saved = new File(Environment.getExternalStorageDirectory(), "Clips");
        saved.mkdirs();
        CopyFileActivity a = copy("getCopyProgress\r\na.mp4\r\n40\r\nN\r\n", "getCopyProgress\r\na.mp4\r\n60\r\nN\r\n",
                "getCopyProgress\r\nb.mp4\r\n100\r\nT\r\n");
        List<String> names = new ArrayList<>();
        // The watcher is attached after setup, so it records name changes from then on; a.mp4 must
        // appear once although two replies carry it.
        a.fileNameView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                names.add(s.toString());
            }
        });
        CorePeer.waitFor(a::isFinishing);
        assertEquals(Arrays.asList("a.mp4", "b.mp4"), names);
    }

    @Test
    public void boxClosingTheSocketEndsTheScreenWithAnError() throws Exception {
        // With R the screen keeps polling; the test waits for its 10% and then closes the box's
        // end.
        CopyFileActivity a = copy("getCopyProgress\r\nclip.mp4\r\n10\r\nR\r\n");
        CorePeer.waitFor(() -> a.progressTextView.getText().toString().equals("10%"));
        // With the socket gone the screen must finish with the same toast as an E reply.
        peer.close();
        CorePeer.waitFor(() -> a.isFinishing() && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(a.getString(com.jcast.client.R.string.save_file) + "clip.mp4"
                + a.getString(com.jcast.client.R.string.error), ShadowToast.getTextOfLatestToast());
    }
}
