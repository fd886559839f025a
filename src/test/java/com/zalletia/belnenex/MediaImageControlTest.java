/*
 * Runs ImageControl against a loopback MediaBox with three small JPEG files and checks the
 * commands it writes for opening, zooming, dragging, rotating, the desktop theme, closing and the
 * slideshow. setUp fills the static MainActivity.selectedFiles with a, b and c and makes b the
 * root. It also installs a box answer that remembers the path from each Openfile and returns it,
 * after an "@", to the current-position query. Gestures are fed straight into a GalleryHandler by
 * message code, and clicks go through click so the guard lets them pass.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.belnenex.util.ClickGuard;
import com.jcast.client.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

/** The image viewer (ImageControl with its gallery, handlers and slideshow) against a loopback box. */
@RunWith(RobolectricTestRunner.class)
public class MediaImageControlTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
    /**
     * Holds the encoded path of the picture last opened on the box; it is "none" until the first
     * Openfile.
     */
    private final AtomicReference<String> shown = new AtomicReference<>("none");
    private File a, b, c;
    private MediaBox box;
    private ImageControl control;

    /** Three pictures; the box answers with the path of the last one opened, without the closing "$". */
    @Before
    public void setUp() throws Exception {
        File dir = tmp.newFolder("pics");
        a = new File(dir, "a.jpg");
        b = new File(dir, "b.jpg");
        c = new File(dir, "c.jpg");
        // Each picture is an all-black 64 by 48 RGB image, so it decodes as a real JPEG.
        for (File f : new File[]{a, b, c}) ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
        // selectedFiles is static and outlives a test, so it is cleared before the three pictures
        // are added.
        MainActivity.selectedFiles.clear();
        MainActivity.selectedFiles.add(a);
        MainActivity.selectedFiles.add(b);
        MainActivity.selectedFiles.add(c);
        app.setRootDir(b);
        box = new MediaBox(app);
        box.answer = cmd -> {
            // For "Openfile\r\nOpen <path> ...", splitting on spaces puts the encoded path at
            // index 1.
            if (cmd.startsWith("Openfile")) shown.set(cmd.split(" ")[1]);
            return cmd.equals("ImageControl\r\nimagecurrentpos ") ? "@" + shown.get() : null;
        };
        control = Robolectric.buildActivity(ImageControl.class, new Intent(app, ImageControl.class).putExtra("hasmedia", true)).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        control.finish();
        box.close();
    }

    private void click(int id) {
        // A click half a second or less after the last one is dropped; whatever earlier tests left, the last
        // click becomes a second ago.
        ClickGuard.isFastClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        control.findViewById(id).performClick();
    }

    private static String enc(File f) {
        // Paths appear in commands in this encoded form, so the expected text is built the same
        // way.
        return FileNameEncoder.encode(f.getAbsolutePath());
    }

    @Test
    public void opensZoomsMovesRotatesSetsTheDesktopAndCloses() throws Exception {
        // The open command names the root picture b, then its type, then the other pictures in
        // list order.
        assertEquals("Openfile\r\nOpen " + enc(b) + " image/jpeg " + enc(a) + " " + enc(c), box.next("Openfile"));
        assertEquals("b.jpg", control.titleView.getText().toString());

        MyGallery gallery = control.gallery;
        // The handler acts on the gallery's current image, so the selected view is set as current
        // first.
        gallery.currentImage = (MyImageView) gallery.getSelectedView();
        // The scale and translate commands both begin with this offset.
        float[] at = gallery.currentImage.getRelativeOffset();
        GalleryHandler gestures = new GalleryHandler(gallery);
        gestures.handleMessage(Message.obtain(gestures, 0, 12f)); // a pinch, held to 8 at most
        assertEquals("ImageControl\r\nscale " + at[0] + " " + at[1] + " 8.0", box.next("ImageControl\r\nscale"));
        gestures.handleMessage(Message.obtain(gestures, 1)); // a drag
        // A drag sends the same offset, followed by the image's current scale.
        assertEquals("ImageControl\r\ntranslate " + at[0] + " " + at[1] + " " + gallery.currentImage.getScale(),
                box.next("ImageControl\r\ntranslate"));

        // The right-rotate control turns the picture 90 degrees on the box.
        click(R.id.l_right);
        assertEquals("ImageControl\r\nrotate 90", box.next("ImageControl\r\nrotate"));

        gestures.handleMessage(Message.obtain(gestures, 3)); // a long press
        // Confirming the long-press dialog sets the picture as the box's desktop.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("ImageControl\r\ntheme ", box.next("ImageControl\r\ntheme"));

        click(R.id.ll_close);
        // Closing writes finish twice, and the test expects both in a row.
        assertEquals("ImageControl\r\nfinish ", box.next("ImageControl\r\nfinish"));
        assertEquals("ImageControl\r\nfinish ", box.next("ImageControl\r\nfinish"));
    }

    @Test
    public void slideshowStopsWhenTheBoxDoesNotShowTheNextPicture() throws Exception {
        box.next("Openfile");
        // Starting the slideshow swaps the play control for the stop control.
        click(R.id.l_play);
        assertEquals(View.VISIBLE, control.stopButton.getVisibility());
        assertEquals("ImageControl\r\nplay ", box.next("ImageControl\r\nplay"));
        // The picture after b is c, and it is opened in the same Openfile form.
        assertEquals("Openfile\r\nOpen ", box.next("Openfile").substring(0, 15));
        assertEquals("c.jpg", control.titleView.getText().toString());
        // The box's reply names c.jpg but lacks the closing "$": after the 5 s step the show stops.
        MediaBox.waitFor(() -> control.playButton.getVisibility() == View.VISIBLE);
        assertFalse(control.playing);
        assertEquals(View.GONE, control.stopButton.getVisibility());
        // Once stopped, the slideshow sends no further play command.
        assertFalse(box.comes("ImageControl\r\nplay", 200));
    }

    @Test
    public void slideshowStopsAtOnceWhenTheUserPinches() throws Exception {
        // Playing and pinching are set by hand so that a single run of the task meets a pinch in
        // the middle of a show.
        control.playing = true;
        control.gallery.pinching = true;
        new AutoPlayTask(control).run();
        // The stop reaches the views through the main looper, so the looper is run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(control.playing);
        assertEquals(View.VISIBLE, control.playButton.getVisibility());
        assertFalse(box.comes("ImageControl\r\nplay", 200));
    }

    @Test
    public void aFullTurnKeepsThePictureShown() throws Exception {
        MyImageView view = (MyImageView) control.gallery.getSelectedView();
        // A full 360-degree turn must leave the shown bitmap usable rather than recycled.
        view.rotateImage(360);
        assertFalse(((BitmapDrawable) view.getDrawable()).getBitmap().isRecycled());
    }

    @Test
    public void slideshowStepFromTheFirstPictureNamesItAsPrevious() throws Exception {
        box.next("Openfile");
        // With the index at the first picture, message 2 makes a slideshow step to the next one.
        control.currentIndex = 0;
        control.handler.handleMessage(Message.obtain(control.handler, 2));
        String open = box.next("Openfile"); // b, or its cached copy
        // After the opened path, the command lists a, the first picture, and then c.
        assertEquals(" image/jpeg " + enc(a) + " " + enc(c), open.substring(open.indexOf(" image/")));
    }
}
