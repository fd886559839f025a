/*
 * Click listener that closes the device list screen by finishing the activity.
 */
package com.zalletia.belnenex;

import android.view.View;

class FindDeviceFinishListener implements View.OnClickListener {
    final FindDeviceActivity activity;

    FindDeviceFinishListener(FindDeviceActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        this.activity.finish();
    }
}
