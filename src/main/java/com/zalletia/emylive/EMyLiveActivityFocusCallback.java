/*
 * Autofocus callback for EMyLiveActivity that ignores the result; it stores the activity but never
 * reads it.
 */
package com.zalletia.emylive;

import android.hardware.Camera;

class EMyLiveActivityFocusCallback implements Camera.AutoFocusCallback {
    final EMyLiveActivity activity;

    EMyLiveActivityFocusCallback(EMyLiveActivity activity) {
        this.activity = activity;
    }

    public void onAutoFocus(boolean success,
            Camera camera) {
    }
}
