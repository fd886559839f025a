/*
 * Click listener that closes the device list screen when the back view is tapped.
 */
package com.zalletia.belnenex;

import android.view.View;

class FindDeviceBackListener implements View.OnClickListener {
    final FindDeviceActivity activity;

    FindDeviceBackListener(FindDeviceActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        this.activity.finish();
    }
}
