/*
 * Autofocus callback for EMyLiveActivity9 that ignores the result; it stores the activity but
 * never reads it.
 */
package com.zalletia.emylive;

import android.hardware.Camera;

class EMyLiveActivity9FocusCallback implements Camera.AutoFocusCallback {
    final EMyLiveActivity9 activity;

    EMyLiveActivity9FocusCallback(EMyLiveActivity9 activity) {
        this.activity = activity;
    }

    public void onAutoFocus(boolean success,
            Camera camera) {
    }
}
