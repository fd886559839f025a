/*
 * Opens the system Wi-Fi settings screen when a dialog button is pressed. It does not finish
 * FindDeviceActivity, so going back returns to that screen.
 */
package com.zalletia.belnenex;

import android.content.DialogInterface;
import android.content.Intent;

class WifiSettingsClickListener implements DialogInterface.OnClickListener {
	
	final FindDeviceActivity activity;

	WifiSettingsClickListener(FindDeviceActivity activity)
    {
        this.activity = activity;
        
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent("android.settings.WIFI_SETTINGS");
		activity.startActivity(intent);
	}
}
