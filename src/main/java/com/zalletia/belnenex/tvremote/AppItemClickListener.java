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
    	// Position indexes the grid's own list, which a running refresh does not change. The
    	// activity closes after the launch.
    	activity.sendStartApp(((AppsInfoManager.AppInfo) parent.getItemAtPosition(position)).packageName);
    	activity.finish();
    }
}
