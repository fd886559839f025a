/*
 * Checks two paths out of SettingsActivity. The wifi entry starts AutoConnectWifiActivity for a
 * result, and an OK result carrying deviceIp is passed on unchanged as Settings' own OK result
 * before it finishes. The about entry starts AboutActivity, which shows version 1.0 and closes on
 * its back button.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.jcast.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsHandsTheWifiScreensBoxToMainActivity() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_wifi).performClick();
        // Getting it from the for-result list shows the wifi screen was started for a result.
        ShadowActivity.IntentForResult wifi = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(AutoConnectWifiActivity.class.getName(), wifi.intent.getComponent().getClassName());
        // Stands in for the wifi screen returning OK with a box address.
        shadowOf(settings).receiveResult(wifi.intent, Activity.RESULT_OK, new Intent().putExtra("deviceIp", "10.77.1.2"));
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // The address is passed on under the same extra name.
        assertEquals("10.77.1.2", shadowOf(settings).getResultIntent().getStringExtra("deviceIp"));
    }

    @Test
    public void aboutShowsTheVersionAndCloses() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_about).performClick();
        Intent about = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        // The about screen is built from the very intent Settings started.
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
        activity.findViewById(R.id.about_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
