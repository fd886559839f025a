/*
 * Starts MsgPassService three times on one instance, with start ids 1 to 3, and reads the commands
 * back from a MediaBox that holds the app's socket. The box strips each closing blank line, and
 * box.next("") takes whatever command comes next, so the order read is the order written. The two
 * identical finish commands check that a repeat is written again rather than merged.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.belnenex.util.MsgPassService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** MsgPassService writes each started command on the app's socket, from its worker thread, in order. */
@RunWith(RobolectricTestRunner.class)
public class MediaMsgPassServiceTest {

    @Test
    public void writesTheCommandsInTheOrderGiven() throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        try (MediaBox box = new MediaBox(app)) {
            ServiceController<MsgPassService> service = Robolectric.buildService(MsgPassService.class).create();
            String[] commands = {"MediaControl\r\nfinish \r\n\r\n", "MediaControl\r\nfinish \r\n\r\n", "KEYEVENT\r\n24\r\n\r\n"};
            for (int i = 0; i < commands.length; i++) {
                // Each start carries one complete command, closing blank line included, in the
                // "command" extra.
                service.withIntent(new Intent(app, MsgPassService.class).putExtra("command", commands[i])).startCommand(0, i + 1);
            }
            assertEquals("MediaControl\r\nfinish ", box.next(""));
            assertEquals("MediaControl\r\nfinish ", box.next(""));
            assertEquals("KEYEVENT\r\n24", box.next(""));
        }
    }
}
