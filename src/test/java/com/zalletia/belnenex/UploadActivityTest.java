/*
 * UploadActivity reads its port as a string extra and the phone's address from WifiManager's
 * connection info. It shows wifi_tip, a blank line and an http URL of that address and port. With
 * no connection info set on the shadow, it shows the snapstop toast and finishes.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.jcast.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/** Job 4: the file-share screen shows the phone's file server address. */
@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest {

    @Test
    public void showsTheAddressAndBackCloses() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("10.77.3.1"));
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setConnectionInfo(info);
        UploadActivity a = Robolectric.buildActivity(UploadActivity.class,
                new Intent().putExtra("port", "8888")).setup().get();
        assertEquals(a.getString(R.string.wifi_tip) + "\n\nhttp://10.77.3.1:8888",
                a.<android.widget.TextView>findViewById(R.id.textip).getText().toString());
        a.findViewById(R.id.re_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void withoutWifiItSaysSoAndCloses() {
        // No connection info is set here, unlike the first test.
        UploadActivity a = Robolectric.buildActivity(UploadActivity.class,
                new Intent().putExtra("port", "8888")).setup().get();
        assertEquals(a.getString(R.string.snapstop), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
