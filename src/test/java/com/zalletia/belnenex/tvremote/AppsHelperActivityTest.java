/*
 * AppsHelperActivity asks the box for its apps with "GETAPPINFOSEVNET\r\n1" over the connection
 * ScreensPeer.connect opens. It shows the reply built by ScreensPeer.apps, given as label, package
 * and type triples, in a grid. A tap sends STARTAPPEVNET with the package and finishes. A long
 * press on a type-0 app asks for confirmation before sending uninstallApp, while a type-1 app
 * opens no dialog. A refresh keeps the shown list until the whole new reply has arrived, and a box
 * that has closed the connection ends the screen.
 */
package com.zalletia.belnenex.tvremote;

import com.zalletia.belnenex.CorePeer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.content.DialogInterface;
import android.widget.GridView;

import com.jcast.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class AppsHelperActivityTest {

    /**
     * Opens the screen, answers its request with two apps, Video of type 1 and Music of type 0,
     * and waits until both are in the grid.
     */
    private AppsHelperActivity open(Socket peer) throws Exception {
        AppsHelperActivity apps = Robolectric.buildActivity(AppsHelperActivity.class).setup().get();
        assertEquals("GETAPPINFOSEVNET\r\n1", CorePeer.read(peer, "GETAPPINFOSEVNET"));
        peer.getOutputStream().write(ScreensPeer.apps("Video", "com.box.video", 1, "Music", "com.box.music", 0));
        GridView grid = (GridView) apps.findViewById(R.id.GridView);
        CorePeer.waitFor(() -> grid.getAdapter().getCount() == 2);
        return apps;
    }

    @Test
    public void tapStartsTheAppOnTheBox() throws Exception {
        Socket peer = ScreensPeer.connect();
        AppsHelperActivity apps = open(peer);
        GridView grid = (GridView) apps.findViewById(R.id.GridView);
        // Position 0 is Video.
        grid.performItemClick(null, 0, 0);
        assertEquals("STARTAPPEVNET\r\ncom.box.video", CorePeer.read(peer, "STARTAPPEVNET"));
        assertTrue(apps.isFinishing());
    }

    @Test
    public void longPressUninstallsOnlyUserApps() throws Exception {
        Socket peer = ScreensPeer.connect();
        AppsHelperActivity apps = open(peer);
        GridView grid = (GridView) apps.findViewById(R.id.GridView);
        // The latest dialog before the long press, kept to show that no new one opens.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        // Long-pressing Video, of type 1, leaves the same dialog as the latest.
        assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the confirmed uninstall proceed before the command is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("uninstallApp\r\ncom.box.music", CorePeer.read(peer, "uninstallApp"));
        assertTrue(apps.isFinishing());
    }

    @Test
    public void refreshKeepsTheShownAppsUntilTheNewListArrives() throws Exception {
        Socket peer = ScreensPeer.connect();
        AppsHelperActivity apps = open(peer);
        GridView grid = (GridView) apps.findViewById(R.id.GridView);
        // Menu item 0 triggers the refresh request.
        apps.onOptionsItemSelected(new RoboMenuItem(0));
        assertEquals("GETAPPINFOSEVNET\r\n1", CorePeer.read(peer, "GETAPPINFOSEVNET"));
        byte[] reply = ScreensPeer.apps("Video", "com.box.video", 1, "Music", "com.box.music", 0, "Radio", "com.box.radio", 0);
        // Only the first 10 bytes of a three-app reply are sent, so the reply is incomplete.
        peer.getOutputStream().write(reply, 0, 10);
        Thread.sleep(300);
        assertEquals(2, grid.getAdapter().getCount());
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
        // During the wait the old list stays usable: position 1 is still Music.
        assertEquals("Music", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The rest completes the reply, and the grid switches to three apps.
        peer.getOutputStream().write(reply, 10, reply.length - 10);
        CorePeer.waitFor(() -> grid.getAdapter().getCount() == 3);
        assertEquals("com.box.radio", ((AppsInfoManager.AppInfo) grid.getItemAtPosition(2)).packageName);
    }

    @Test
    public void boxThatClosedTheConnectionEndsTheScreen() throws Exception {
        // The box's side closes before the screen opens.
        ScreensPeer.connect().close();
        AppsHelperActivity apps = Robolectric.buildActivity(AppsHelperActivity.class).setup().get();
        CorePeer.waitFor(apps::isFinishing);
    }
}
