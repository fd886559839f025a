/*
 * Runs ProFileActivity against a loopback MediaBox. It covers the tools grid filled from the box's
 * app list, folder browsing, and the commands for opening images, opening other files, copying a
 * file and starting a box app. apps builds the app list in the box's binary layout as chars 0 to
 * 255, which MediaBox sends as single bytes. open builds a fresh activity, waits until the folder
 * is listed and taps it. Several tests call the activity's fields and receiveAppList directly,
 * including from a worker thread, to check slicing, threading and timeouts.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.jcast.client.R;
import com.zalletia.belnenex.tvremote.RemoteController;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The pro file picker (ProFileActivity) against a loopback box. */
@RunWith(RobolectricTestRunner.class)
public class MediaProFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
    private MediaBox box;

    @After
    public void tearDown() throws Exception {
        if (box != null) box.close();
    }

    private static String le(int n) {
        // Gives four chars, lowest byte first, each 0 to 255; for 300 they are 44, 1, 0 and 0.
        return new String(new char[]{(char) (n & 255), (char) (n >> 8 & 255), (char) (n >> 16 & 255), (char) (n >>> 24)});
    }

    /** The box's app list: a little-endian total length, then per app label, package, activity, type and an empty icon. */
    private static String apps(String... labelsAndPackages) {
        StringBuilder body = new StringBuilder();
        // The arguments come in pairs of label and package.
        for (int i = 0; i < labelsAndPackages.length; i += 2) {
            // The third field is the activity, which is the package with ".Main" added; each field
            // is preceded by its length.
            for (String field : new String[]{labelsAndPackages[i], labelsAndPackages[i + 1], labelsAndPackages[i + 1] + ".Main"}) {
                body.append(le(field.length())).append(field);
            }
            // Writes a field of length 4 holding zero for the type, then a zero length for the
            // icon.
            body.append(le(4)).append(le(0)).append(le(0));
        }
        // The leading length counts its own four chars. For one app with "Browser" and
        // "org.example.browser", the body is 74 chars (4+7, 4+19, 4+24 and 12), so the list starts
        // with le(78).
        return le(body.length() + 4) + body;
    }

    private ProFileActivity open(File folder) throws Exception {
        ProFileActivity files = Robolectric.buildActivity(ProFileActivity.class).setup().get();
        // The list may fill after setup, so the test runs the looper and the service until the
        // folder shows up.
        MediaBox.waitFor(() -> files.currentItems.contains(folder));
        files.fileList.performItemClick(null, files.currentItems.indexOf(folder), 0);
        return files;
    }

    @Test
    public void startsABoxAppOpensFilesAndAlbumsAndSavesAFile() throws Exception {
        // Both storage permissions are granted so the activity can list files under external
        // storage.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File pics = new File(Environment.getExternalStorageDirectory(), "Pics");
        pics.mkdirs();
        for (String n : new String[]{"a.txt", "x.jpg", "y.jpg", "z.jpg"}) new File(pics, n).createNewFile();
        File text = new File(pics, "a.txt"), y = new File(pics, "y.jpg");
        box = new MediaBox(app);
        // Only the exact app-list query with argument 1 gets an answer; every other command goes
        // unanswered.
        box.answer = c -> c.equals("GETAPPINFOSEVNET\r\n1") ? apps("Browser", "org.example.browser", "Weather", "org.example.weather") : null;

        // The box's apps, fetched at the start: a tap starts one on the box.
        ProFileActivity tools = Robolectric.buildActivity(ProFileActivity.class).setup().get();
        MediaBox.waitFor(() -> tools.toolsAdapter.getCount() == 2);
        tools.findViewById(R.id.tv_file_tools).performClick();
        MediaBox.waitFor(() -> tools.toolsGrid.getVisibility() == View.VISIBLE);
        // Position 1 is Weather, the second app in the list.
        tools.toolsGrid.performItemClick(null, 1, 1);
        assertEquals("STARTAPPEVNET\r\norg.example.weather", box.next("STARTAPPEVNET"));
        assertTrue(tools.isFinishing());

        // An image tapped in the folder list: the folder's images go as an album, at the image's place among them.
        ProFileActivity files = open(pics);
        files.fileList.performItemClick(null, files.currentItems.indexOf(y), 0);
        // OpenImages carries slice 0 of 1, the folder, the storage root, the index of y among the
        // three images (1), and the encoded list of their names.
        assertEquals("OpenImages\r\n0\r\n1\r\n" + FileNameEncoder.encode(pics.getAbsolutePath()) + "\r\n"
                + FileNameEncoder.encode(StoragePaths.externalStorageDir) + "\r\n1\r\n"
                + FileNameEncoder.encode("[x.jpg, y.jpg, z.jpg]"), box.next("OpenImages"));
        assertTrue(files.isFinishing());

        files = open(pics);
        files.fileList.performItemClick(null, files.currentItems.indexOf(text), 0);
        // A file that is not an image goes as a plain Openfile, in the form the remote player test
        // builds.
        assertEquals(MediaRemotePlayerTest.open(text), box.next("Openfile"));

        files = open(pics);
        files.fileList.getOnItemLongClickListener().onItemLongClick(files.fileList, null, files.currentItems.indexOf(text), 0);
        // Confirming the long-press dialog asks the box to copy the file and opens
        // CopyFileActivity to save it at the same path.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("CopyControl\r\ncopyfile " + FileNameEncoder.encode(text.getAbsolutePath()), box.next("CopyControl"));
        Intent copy = shadowOf(files).getNextStartedActivity();
        assertEquals(CopyFileActivity.class.getName(), copy.getComponent().getClassName());
        assertEquals(text.getPath(), copy.getStringExtra("saveFile"));

    }

    @Test
    public void openImagesGoesInSlicesOf1024Characters() throws Exception {
        ProFileActivity files = Robolectric.buildActivity(ProFileActivity.class).setup().get();
        box = new MediaBox(app);
        File album = new File(tmp.getRoot(), "album");
        // The request begins with the folder, the storage root and index 0 of the only picture.
        String head = FileNameEncoder.encode(album.getAbsolutePath()) + "\r\n"
                + FileNameEncoder.encode(StoragePaths.externalStorageDir) + "\r\n0\r\n";
        for (int length : new int[]{1023, 1024, 1025}) {
            // One picture whose name brings the request to that length.
            File picture = new File(album, "p".repeat(length - head.length() - 14) + ".jpg");
            // The brackets are encoded as %5B and %5D and the request ends with a blank line. That
            // adds 3+3+4 to the name, and with ".jpg" the p's are length minus head minus 14, so
            // the total comes out at exactly length.
            String request = head + "%5B" + picture.getName() + "%5D\r\n\r\n";
            assertEquals(length, request.length());
            files.currentItems.clear();
            files.currentItems.add(picture);
            // mark keeps earlier rounds' bytes out of the comparison.
            int mark = box.raw.length();
            files.openListItem(0);
            // Under 1024 chars, the request goes as slice 0 of 1. At 1024 or more, the first 1024
            // chars go as slice 0 of 2, closed by a blank line, and the rest goes as slice 1 of 2;
            // for exactly 1024 that second slice is empty.
            String expected = length < 1024 ? "OpenImages\r\n0\r\n1\r\n" + request
                    : "OpenImages\r\n0\r\n2\r\n" + request.substring(0, 1024) + "\r\n\r\n"
                    + "OpenImages\r\n1\r\n2\r\n" + request.substring(1024);
            MediaBox.waitFor(() -> box.raw.length() >= mark + expected.length());
            // The short pause lets any extra bytes arrive, so a surplus write would fail the
            // equality.
            Thread.sleep(50);
            assertEquals(expected, box.raw.substring(mark));
        }
    }

    @Test
    public void theBoxsAppsChangeTheToolsListOnlyOnTheUiThread() throws Exception {
        box = new MediaBox(app);
        ProFileActivity tools = Robolectric.buildActivity(ProFileActivity.class).setup().get();
        // Its own fetch waits on a box that does not answer; the list comes in on a second connection.
        for (int i = 0; i < 500 && !box.raw.toString().contains("GETAPPINFOSEVNET"); i++) Thread.sleep(10);
        Thread.sleep(100);
        try (ServerSocket server = new ServerSocket(0); Socket phone = new Socket("127.0.0.1", server.getLocalPort());
             Socket peer = server.accept()) {
            // The list is written before receiveAppList starts, so the worker can read it at once.
            peer.getOutputStream().write(apps("Browser", "org.example.browser").getBytes(StandardCharsets.ISO_8859_1));
            Thread worker = new Thread(() -> tools.receiveAppList(phone));
            worker.start();
            worker.join();
        }
        // The list the tools grid draws from waits for the UI thread.
        assertEquals(0, tools.toolsAdapter.getCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tools.toolsAdapter.getCount());
    }

    @Test
    public void anUnansweredAppListLeavesNoReceiveRunning() throws Exception {
        ProFileActivity tools = Robolectric.buildActivity(ProFileActivity.class).setup().get();
        // Nothing is written on the accepted side, so the 100 ms read timeout ends the receive.
        try (ServerSocket server = new ServerSocket(0); Socket phone = new Socket("127.0.0.1", server.getLocalPort())) {
            phone.setSoTimeout(100);
            assertFalse(tools.receiveAppList(phone));
        }
        // The remote controller's receiving flag must be back to false after the failed receive.
        assertFalse(RemoteController.receiving);
    }

    @Test
    public void opensWithACachedBoxAddressAndNoSocket() throws Exception {
        // Sets up a cached box address on disk, with no socket set on the app.
        File root = new File("/sdcard"), cache = new File(root, ".esharecache"), ip = new File(cache, "AppsInfoIp");
        // The flags record which directories the test creates itself, so cleanup removes only
        // those.
        boolean madeRoot = !root.exists(), made = !cache.exists() && cache.mkdirs();
        Files.write(ip.toPath(), "192.0.2.1".getBytes());
        try {
            ProFileActivity files = Robolectric.buildActivity(ProFileActivity.class).setup().get();
            // With only a cached address, the tools list stays empty.
            assertEquals(0, files.toolsAdapter.getCount());
        } finally {
            ip.delete();
            if (made) cache.delete();
            if (madeRoot) root.delete();
        }
    }
}
