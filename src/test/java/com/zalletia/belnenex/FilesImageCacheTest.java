/*
 * Runs CacheServer's intent handling directly on one folder holding a large PNG and a text file,
 * then checks the scaled copy in the 720p cache folder. One action writes the copies and the other
 * removes them, and both run synchronously, so each check follows its call.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** Job 6: CacheServer writes and drops the 720p copies where ImageControl looks for them. */
@RunWith(RobolectricTestRunner.class)
public class FilesImageCacheTest {

    private void cache(String action, File dir) {
        Intent intent = new Intent(action).putExtra("dir", dir.getAbsolutePath());
        // onHandleIntent runs on the test thread, so the assertions after cache need no waiting.
        Robolectric.buildIntentService(CacheServer.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void smallCacheWritesTheScaledCopiesAndTheLargeOneRemovesThem() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File dir = new File(root, "DCIM/Camera");
        dir.mkdirs();
        File photo = new File(dir, "a.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 2560x1440 image, larger than 720p, so a scaled copy is expected.
            Bitmap.createBitmap(2560, 1440, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        new File(dir, "notes.txt").createNewFile();
        File copy = new File(root, ".esharecache/720p/$dcim$camera$a.png"); // the name ImageControl:61 reads

        cache("com.zalletia.belnenex.intent.CACHE_480X320", dir);
        assertTrue(copy.length() > 0);
        // Only images are cached; the text file in the same folder gets no copy.
        assertFalse(new File(root, ".esharecache/720p/$dcim$camera$notes.txt").exists());

        // The 1920x1080 action deletes the copy the smaller action wrote.
        cache("com.zalletia.belnenex.intent.CACHE_1920X1080", dir);
        assertFalse(copy.exists());
    }
}
