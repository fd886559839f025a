package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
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
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.initMediaScanner();
        CorePeer.waitFor(() -> !FileManager.getInstance(a).getApkFiles().isEmpty() && !a.displayedFiles.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // The one root opens directly: directories first, no "up" entry.
        assertEquals(Arrays.asList(f("DCIM"), f("Docs"), f("Download"), f("Empty"), f("Movies"), f("Music"),
                f("Pictures")), a.fileListAdapter.getFiles());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // past ClickGuard
        a.openItemAt(1);
        CorePeer.waitFor(() -> a.fileListAdapter.getFiles().contains(f("Docs/sub")));
        assertEquals(f(".#"), a.fileListAdapter.getFiles().get(0));
        View row = a.fileListAdapter.getView(0, null, a.fileListView);
        assertEquals("Back", ((TextView) row.findViewById(R.id.name)).getText().toString());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        CorePeer.waitFor(() -> a.fileListAdapter.getFiles().get(0).equals(f("DCIM")));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        a.findViewById(R.id.layout_image).performClick();
        CorePeer.waitFor(() -> a.gridView.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList(f("DCIM/Camera"), f("Pictures")), a.gridAdapter.getItems());
        assertTabLists(a, R.id.layout_audio, f("Music/song.mp3"));
        assertTabLists(a, R.id.layout_video, f("Movies/clip.mp4"));
        assertTabLists(a, R.id.layout_document, f("Docs/readme.txt"), f("Docs/report.pdf"),
                f("Docs/sub/deep.txt"), f("Empty/none.txt"));
    }

    private void assertTabLists(MainActivity a, int tab, File... files) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        a.findViewById(tab).performClick();
        CorePeer.waitFor(() -> a.fileListView.getVisibility() == View.VISIBLE
                && a.fileListAdapter.getFiles().equals(Arrays.asList(files)));
    }

    @Test
    public void upEntrySitsInTheParentAndAlbumsListTheirImages() {
        FileManager fm = FileManager.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(fm.isRootDirectory(root));
        assertFalse(fm.isRootDirectory(f("Docs")));
        List<File> sub = fm.listDirectory(f("Docs/sub"));
        assertEquals(Arrays.asList(f("Docs/.#"), f("Docs/sub/deep.txt")), sub);
        assertEquals(f(".#"), fm.listDirectory(f("Docs")).get(0));
        assertFalse(fm.listDirectory(root).contains(f(".hidden")));
        assertEquals(Arrays.asList(f("DCIM/Camera/a.PNG"), f("DCIM/Camera/b.jpg")), fm.listAlbum(f("DCIM/Camera")));
        assertTrue(fm.isThumbnailable(f("Pictures/x.gif")));
        assertFalse(fm.isThumbnailable(f("Music/song.mp3")));
    }
}
