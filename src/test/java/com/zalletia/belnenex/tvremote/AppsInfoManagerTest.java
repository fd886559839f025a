/*
 * Checks AppsInfoManager on replies from ScreensPeer.apps: isComplete holds only for a reply of
 * exactly the length it declares. parseApps keeps the whole records of a short reply and reads a
 * longer one only up to its declared length. drainInput returns once the box closes the
 * connection, even with bytes left unread. loadAppsInfo against a closed box makes one failed
 * attempt and no further ones.
 */
package com.zalletia.belnenex.tvremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/** The app-list reply parser, the drain before a request, and the fetch. */
@RunWith(RobolectricTestRunner.class)
public class AppsInfoManagerTest {
    /**
     * Two apps; Music has type 0 and an empty icon.
     */
    private final byte[] reply = ScreensPeer.apps("Video", "com.box.video", 1, "Music", "com.box.music", 0);

    @Test
    public void completeReplyGivesEveryApp() {
        AppsInfoManager manager = new AppsInfoManager();
        assertTrue(manager.isComplete(reply));
        manager.parseApps(reply);
        assertEquals(2, manager.apps.size());
        assertEquals("Music", manager.apps.get(1).label);
        assertEquals("com.box.music", manager.apps.get(1).packageName);
        assertEquals(0, manager.apps.get(1).type);
        assertEquals(0, manager.apps.get(1).icon.length);
    }

    @Test
    public void shortReplyIsRefusedAndKeepsOnlyWholeRecords() {
        AppsInfoManager manager = new AppsInfoManager();
        // Cutting 3 bytes breaks the last record, so only Video survives.
        byte[] cut = Arrays.copyOf(reply, reply.length - 3);
        assertFalse(manager.isComplete(cut));
        manager.parseApps(cut);
        assertEquals(1, manager.apps.size());
        assertEquals("com.box.video", manager.apps.get(0).packageName);
    }

    @Test
    public void overLongReplyIsRefusedAndReadOnlyUpToItsLength() {
        AppsInfoManager manager = new AppsInfoManager();
        // Nine extra bytes past the declared length are ignored by the parser.
        byte[] longer = Arrays.copyOf(reply, reply.length + 9);
        assertFalse(manager.isComplete(longer));
        manager.parseApps(longer);
        assertEquals(2, manager.apps.size());
    }

    /**
     * The timeout makes a drain that never returns fail instead of hanging.
     */
    @Test(timeout = 5000)
    public void drainEndsWhenTheBoxClosesTheConnection() throws Exception {
        try (ServerSocket server = new ServerSocket(0);
             Socket app = new Socket("127.0.0.1", server.getLocalPort())) {
            Socket peer = server.accept();
            // Bytes are left unread before the box closes.
            peer.getOutputStream().write("left over".getBytes());
            peer.close();
            new AppsInfoManager().drainInput(app);
        }
    }

    @Test
    public void fetchFromABoxThatClosedTheConnectionEnds() throws Exception {
        ScreensPeer.connect().close();
        new AppsInfoManager().loadAppsInfo(RuntimeEnvironment.getApplication(), false);
        // Gives the background fetch time to fail and to show whether it retries.
        Thread.sleep(1500);
        // One failed attempt, and no new fetcher after it.
        assertEquals(1, ShadowLog.getLogsForTag("belnenex").size());
    }
}
