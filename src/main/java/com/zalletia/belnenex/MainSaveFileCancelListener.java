/*
 * Dialog button handler that cancels the dialog it belongs to, whichever button was pressed.
 */
package com.zalletia.belnenex;

import android.content.DialogInterface;

class MainSaveFileCancelListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	MainSaveFileCancelListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Unlike dismiss(), cancel() also triggers any cancel listener set on the dialog.
		dialog.cancel();
	}
}
