/*
 * Opens the uninstall dialog when an app in the grid is long-pressed, but only for entries whose
 * type is 0, passing that app's icon, label and package name.
 */
package com.zalletia.belnenex.tvremote;

import android.view.View;
import android.widget.AdapterView;

class AppItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final AppsHelperActivity activity;

    AppItemLongClickListener(AppsHelperActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
    	AppsInfoManager.AppInfo app = (AppsInfoManager.AppInfo) parent.getItemAtPosition(position);
    	if(app.type == 0)
    		activity.showUninstallDialog(app.icon, app.label, app.packageName);
    	// Returning true marks the long press as handled for every item, including those that open
    	// no dialog.
    	return true;
    }
}
