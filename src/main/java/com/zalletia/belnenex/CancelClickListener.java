package com.zalletia.belnenex;

import android.content.DialogInterface;

class CancelClickListener implements android.content.DialogInterface.OnClickListener {
	
	final FindDeviceActivity activity;


	CancelClickListener(FindDeviceActivity activity1){
        activity = activity1;
        
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// 0 is RESULT_CANCELED, so the caller receives no device.
		activity.setResult(0);
		activity.finish();
	}
}
