/*
 * Tests MainActivity's file tabs and FileManager against a fixed tree of empty files created under
 * external storage before each test. start() grants read permission, opens the directory tab and
 * waits until the scan has found files. Each tab check clicks the tab after moving the click
 * guard's last time back, then waits for the list to match in order. One test also plays the box
 * on a loopback socket to read the Openfile and CopyControl commands the list sends, and the last
 * checks FileManager's directory helpers directly.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.jcast.client.R;
import com.zalletia.escreen.util.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

/** Job 1: browsing the phone's files on the main screen's tabs. */
@RunWith(RobolectricTestRunner.class)
public class FilesBrowseTest {
    private final File root = Environment.getExternalStorageDirectory();

    private File f(String path) {
        return new File(root, path);
    }

    @Before
    public void files() throws Exception {
        // Covers every tab: images with upper- and lower-case extensions, audio, video, documents
        // including one in a subdirectory, an apk for start()'s wait, an image in a hidden
        // directory, and a directory holding only a document.
        for (String p : new String[]{"DCIM/Camera/b.jpg", "DCIM/Camera/a.PNG", "Pictures/x.gif", "Music/song.mp3",
                "Movies/clip.mp4", "Docs/readme.txt", "Docs/report.pdf", "Docs/sub/deep.txt", "Download/app.apk",
                "Download/other.bin", ".hidden/h.jpg", "Empty/none.txt"}) {
            f(p).getParentFile().mkdirs();
            f(p).createNewFile();
        }
        FileManager.getInstance(RuntimeEnvironment.getApplication()).release(); // a scan of these files
    }

    @Test
    public void tabsListTheScanSortedByTypeAndDirectoriesGoUpToTheRoot() throws Exception {
        MainActivity a = start();
        // The one root opens directly: directories first, no "up" entry.
        assertEquals(Arrays.asList(f("DCIM"), f("Docs"), f("Download"), f("Empty"), f("Movies"), f("Music"),
                f("Pictures")), a.fileListAdapter.getFiles());

        // Without this the click guard could drop the open as too soon after start()'s tab click.
        CorePeer.pastClickGuard();
        // Position 1 is Docs in the root listing above; opening it lists sub among its entries.
        a.openItemAt(1);
        CorePeer.waitFor(() -> a.fileListAdapter.getFiles().contains(f("Docs/sub")));
        // Inside a subdirectory the first entry is the up marker, a file named ".#" in the parent
        // (here the root), and its row is labelled "Back".
        assertEquals(f(".#"), a.fileListAdapter.getFiles().get(0));
        View row = a.fileListAdapter.getView(0, null, a.fileListView);
        assertEquals("Back", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // Back with a null event returns to the root listing, whose first entry is DCIM again.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        CorePeer.waitFor(() -> a.fileListAdapter.getFiles().get(0).equals(f("DCIM")));

        CorePeer.pastClickGuard();
        a.findViewById(R.id.layout_image).performClick();
        CorePeer.waitFor(() -> a.gridView.getVisibility() == View.VISIBLE);
        // The image tab lists albums; the image under .hidden gives no album.
        assertEquals(Arrays.asList(f("DCIM/Camera"), f("Pictures")), a.gridAdapter.getItems());
        a.onItemClick(a.gridView, null, 0, 0); // an album, and back from it to the albums
        // a.PNG counts as an image despite its upper-case extension and sorts before b.jpg.
        assertEquals(Arrays.asList(f("DCIM/Camera/a.PNG"), f("DCIM/Camera/b.jpg")), a.displayedFiles);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // Back inside an album returns to the album list, not to the directory tab.
        assertEquals(Arrays.asList(f("DCIM/Camera"), f("Pictures")), a.displayedFiles);
        assertTabLists(a, R.id.layout_audio, f("Music/song.mp3"));
        assertTabLists(a, R.id.layout_video, f("Movies/clip.mp4"));
        // The document tab takes documents from any depth, including Docs/sub, and leaves out the
        // apk and bin files.
        assertTabLists(a, R.id.layout_document, f("Docs/readme.txt"), f("Docs/report.pdf"),
                f("Docs/sub/deep.txt"), f("Empty/none.txt"));
    }

    /** The main screen once the storage grant has let the directory tab start the scanner. */
    private static MainActivity start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        CorePeer.pastClickGuard();
        a.findViewById(R.id.layout_directory).performClick();
        // Waits for both the scan, shown by the apk it finds, and the tab's list.
        CorePeer.waitFor(() -> !FileManager.getInstance(a).getApkFiles().isEmpty() && !a.displayedFiles.isEmpty());
        // One more idle flushes list updates posted after the condition first held.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private void assertTabLists(MainActivity a, int tab, File... files) throws Exception {
        CorePeer.pastClickGuard();
        a.findViewById(tab).performClick();
        // The lists are compared in order, so this checks the sorting as well as the content.
        CorePeer.waitFor(() -> a.fileListView.getVisibility() == View.VISIBLE
                && a.fileListAdapter.getFiles().equals(Arrays.asList(files)));
    }

    /** Jobs 2 and 5: a tap opens a document on the box, a long press saves it to the box with progress. */
    @Test
    public void tapOpensADocumentOnTheBoxAndLongPressSavesIt() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
            // The connection exists before start(), so the taps below have a socket to send on.
            app.setSocket(new Socket(server.getInetAddress(), server.getLocalPort()), "127.0.0.1", server.getLocalPort());
            Socket box = server.accept();
            box.setSoTimeout(10000);
            MainActivity a = start();
            assertTabLists(a, R.id.layout_document, f("Docs/readme.txt"), f("Docs/report.pdf"),
                    f("Docs/sub/deep.txt"), f("Empty/none.txt"));
            CorePeer.pastClickGuard();
            // Position 1 of the document list is report.pdf; a tap sends Openfile with the encoded
            // path and its MIME type.
            a.openItemAt(1);
            assertEquals("Openfile\r\nOpen " + FileNameEncoder.encode(f("Docs/report.pdf").getPath()) + " application/pdf",
                    CorePeer.read(box, "Openfile"));
            // A long press at position 0, readme.txt, shows a confirm dialog; its positive button
            // sends copyfile and starts CopyFileActivity.
            a.onItemLongClick(null, null, 0, 0);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The click's effects are posted, so the looper is idled before reading from the box.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("CopyControl\r\ncopyfile " + FileNameEncoder.encode(f("Docs/readme.txt").getPath()),
                    CorePeer.read(box, "CopyControl"));
            assertEquals(CopyFileActivity.class.getName(),
                    shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            box.close();
        }
    }

    @Test
    public void upEntrySitsInTheParentAndOnlyImagesGetThumbnails() {
        FileManager fm = FileManager.getInstance(RuntimeEnvironment.getApplication());
        // Only the storage root counts as a root directory; a directory under it does not.
        assertTrue(fm.isRootDirectory(root));
        assertFalse(fm.isRootDirectory(f("Docs")));
        List<File> sub = fm.listDirectory(f("Docs/sub"));
        // Listing a subdirectory puts the up marker, ".#" in the parent directory, before the
        // files.
        assertEquals(Arrays.asList(f("Docs/.#"), f("Docs/sub/deep.txt")), sub);
        // Thumbnails depend on file type: a gif gets one, an mp3 does not.
        assertTrue(fm.isThumbnailable(f("Pictures/x.gif")));
        assertFalse(fm.isThumbnailable(f("Music/song.mp3")));
    }
}
