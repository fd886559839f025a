/*
 * Closes the device-finding activity with a cancelled result when a dialog button is pressed; it
 * ignores which dialog or button it was.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	
	final FindDeviceActivity activity;


	CancelClickListener(FindDeviceActivity activity){
        this.activity = activity;
        
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The caller receives no device.
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}
}
