/*
 * Handles the confirm button of the uninstall dialog for one stored package.
 */
package com.zalletia.belnenex.tvremote;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final AppsHelperActivity activity;
    final String packageName;
    ConfirmClickListener(AppsHelperActivity activity,String packageName) {
        this.activity = activity;
        this.packageName = packageName;
    }
	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
		activity.sendUninstall(packageName);
    	// Deleting the saved address makes the next load fail the cache check and fetch again.
    	activity.appListManager.deleteIpCache();
    	activity.finish();
	}
}
