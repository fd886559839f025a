package com.zalletia.belnenex.tvremote;

import android.view.View;
import android.widget.AdapterView;

class AppItemClickListener implements AdapterView.OnItemClickListener {
    final AppsHelperActivity activity;

    AppItemClickListener(AppsHelperActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// Position indexes apps directly, so the adapter must list apps in the same order. The
    	// activity closes after the launch.
    	activity.sendStartApp(activity.appListManager.apps.get(position).packageName);
    	activity.finish();
    }
}
