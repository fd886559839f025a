/*
 * Cancels the dialog it is attached to and leaves the activity and app list unchanged.
 */
package com.zalletia.belnenex.tvremote;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final AppsHelperActivity activity;

    CancelClickListener(AppsHelperActivity activity) {
        this.activity = activity;
    }
	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
