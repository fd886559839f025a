/*
 * KeyboardActivity sends text as it is typed as TEXTEVENT "0 0" plus the text. Its editor action
 * sends key 66 and closes the screen. A tap on the touch pad sends a mouse click, including after
 * RemoteMainActivity was closed while pen mode was on. Both tests use the connection
 * ScreensPeer.connect opens and read it with CorePeer.read.
 */
package com.zalletia.belnenex.tvremote;

import com.zalletia.belnenex.CorePeer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.jcast.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class KeyboardActivityTest {

    @Test
    public void typedTextGoesToTheBoxAsTextAndEnterClosesTheScreen() throws Exception {
        Socket peer = ScreensPeer.connect();
        KeyboardActivity keyboard = Robolectric.buildActivity(KeyboardActivity.class).setup().get();
        EditText field = (EditText) keyboard.findViewById(R.id.text_feedback_chars);
        // Appending to the field is enough to send the text; no key press is needed.
        field.append("hi");
        assertEquals("TEXTEVENT\r\n0 0 hi", CorePeer.read(peer, "TEXTEVENT"));

        // The on-screen keyboard's action key, as the layout sets it.
        field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        // Running the main looper lets the work posted by the action finish.
        shadowOf(Looper.getMainLooper()).idle();
        // 66 is Android's KEYCODE_ENTER.
        assertEquals("KEYEVENT\r\n66", CorePeer.read(peer, "KEYEVENT"));
        assertTrue(keyboard.isFinishing());
    }

    @Test
    public void padWorksAfterTheRemoteWasClosedInPenMode() throws Exception {
        Socket peer = ScreensPeer.connect();
        ActivityController<RemoteMainActivity> screen = Robolectric.buildActivity(RemoteMainActivity.class).setup();
        // Pen mode is set before the remote screen goes through finish and its whole teardown.
        screen.get().penMode = true;
        screen.get().finish();
        screen.pause().stop().destroy();

        KeyboardActivity keyboard = Robolectric.buildActivity(KeyboardActivity.class).setup().get();
        // A down and an up at the same point 50 ms apart make a tap.
        long t = SystemClock.uptimeMillis();
        keyboard.findViewById(R.id.touchPad).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        keyboard.findViewById(R.id.touchPad).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals("MOUSEEVENT\r\nclick", CorePeer.read(peer, "MOUSEEVENT"));
    }
}
