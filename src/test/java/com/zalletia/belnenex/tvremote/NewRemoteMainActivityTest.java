/*
 * Drives NewRemoteMainActivity against a loopback peer from ScreensPeer, reading each request the
 * activity writes and writing back the replies a box would send. The first test follows a
 * quick-launch slot from its pick button through the app-list request, the grid choice, the saved
 * preference and the start request. It then uninstalls the chosen app from the grid's long press.
 * The second test feeds DeviceMessageListener raw codes that open and close KeyboardActivity, then
 * checks the apps button.
 */
package com.zalletia.belnenex.tvremote;

import com.zalletia.belnenex.CorePeer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.jcast.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.Socket;

import remote.control.protocol.MessageEvent;

@RunWith(RobolectricTestRunner.class)
public class NewRemoteMainActivityTest {

    @Test
    public void quickLaunchAppPickedFromTheBoxListStartsOnTheBox() throws Exception {
        Socket peer = ScreensPeer.connect();
        ActivityController<NewRemoteMainActivity> screen = Robolectric.buildActivity(NewRemoteMainActivity.class).setup();
        NewRemoteMainActivity remote = screen.get();
        CorePeer.read(peer, "GETFBINFO");
        // The activity's opening GETFBINFO is answered with a 1920x1080 screen size before
        // anything else is tested.
        peer.getOutputStream().write("1920\r\n1080\r\n".getBytes());

        remote.findViewById(R.id.new_remote_pick1).performClick();
        assertEquals("GETAPPINFOSEVNET\r\n1", CorePeer.read(peer, "GETAPPINFOSEVNET"));
        peer.getOutputStream().write(ScreensPeer.apps("Video", "com.box.video", 1, "Music", "com.box.music", 0));
        // The reply is taken in apart from the click, so the test polls until both apps of the
        // reply are in the adapter.
        CorePeer.waitFor(() -> remote.appListAdapter.getCount() == 2);
        GridView grid = (GridView) remote.appPanel.findViewById(R.id.new_remote_app_grid);
        // Position 1 is Music, the second app of the reply, which should fill slot 1.
        grid.performItemClick(null, 1, 1);

        assertFalse(remote.appPanel.isShowing());
        assertEquals("Music", ((TextView) remote.findViewById(R.id.new_remote_app1)).getText().toString());
        // Slot 1 keeps its package under user_key1 in the activity's own preferences, so the
        // choice outlives the panel.
        assertEquals("com.box.music", remote.getPreferences(0).getString("user_key1", null));
        remote.findViewById(R.id.new_remote_app1).performClick();
        assertEquals("STARTAPPEVNET\r\ncom.box.music", CorePeer.read(peer, "STARTAPPEVNET"));

        // A long press on a user app of the panel uninstalls it after a confirmation.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog's button posted to the main looper, which writes the uninstall
        // request.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("uninstallApp\r\ncom.box.music", CorePeer.read(peer, "uninstallApp"));
        // After the uninstall the list is asked for again, so the grid can drop the removed app.
        assertEquals("GETAPPINFOSEVNET\r\n1", CorePeer.read(peer, "GETAPPINFOSEVNET"));
        // Frees port 12305 for the next test.
        screen.pause().stop().destroy();
    }

    @Test
    public void boxCode1536OpensTheKeyboardAndAnotherCodeClosesIt() throws Exception {
        // Only the app's socket in ContextApp is needed here; the peer end is never read.
        ScreensPeer.connect();
        ActivityController<NewRemoteMainActivity> screen = Robolectric.buildActivity(NewRemoteMainActivity.class).setup();
        NewRemoteMainActivity remote = screen.get();

        // As a big-endian int, the bytes 0, 0, 6, 0 make 1536; with the last byte set to 1 below
        // they make 1537, another code.
        new DeviceMessageListener(remote).onMessage(new MessageEvent(new byte[]{0, 0, 6, 0}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(KeyboardActivity.class.getName(),
                shadowOf(remote).getNextStartedActivity().getComponent().getClassName());

        // A running KeyboardActivity is needed so the closing code has an instance to finish and
        // clear.
        KeyboardActivity keyboard = Robolectric.buildActivity(KeyboardActivity.class).setup().get();
        new DeviceMessageListener(remote).onMessage(new MessageEvent(new byte[]{0, 0, 6, 1}));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(keyboard.isFinishing());
        assertNull(KeyboardActivity.instance);

        remote.findViewById(R.id.new_remote_apps).performClick();
        assertEquals(AppsHelperActivity.class.getName(),
                shadowOf(remote).getNextStartedActivity().getComponent().getClassName());
        // Frees port 12305 for the next test.
        screen.pause().stop().destroy();
    }
}
