/*
 * Autofocus callback that sets EMyLiveProActivity's autoFocused flag when a focus attempt
 * finishes, whether or not it succeeded.
 */
package com.zalletia.emylive;

import android.hardware.Camera;

class EMyLiveProActivityFocusCallback implements Camera.AutoFocusCallback {
    final EMyLiveProActivity activity;

    EMyLiveProActivityFocusCallback(EMyLiveProActivity activity) {
        this.activity = activity;
    }

    public void onAutoFocus(boolean success,
            Camera camera) {
        this.activity.autoFocused = true;
    }
}
