/*
 * Turns status messages from the mirror connection into actions on the capture service. Message 1
 * starts mirroring, message 2 tries to reconnect, and message 3 disconnects. Any other message
 * code is ignored. The service's retryCount is the only state that carries over between messages.
 */
package com.belnenex.mirror;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jcast.client.R;

class MirrorHandler extends Handler {
    final AndroidMirrorScreenCaptureService service;

    MirrorHandler(AndroidMirrorScreenCaptureService androidMirrorScreenCaptureService) {
        this.service = androidMirrorScreenCaptureService;
    }

    @Override
    public void handleMessage(Message message) {
        int what = message.what;
        if (what != 1) {
            if (what != 2) {
                if (what != 3) {
                    return;
                }
            } else {
                Log.d("belnenex", "do connect  retry " + this.service.retryCount);
                // The count goes up before the check, so with retryCount at 0 the reconnects run
                // on counts 1 to 5. The sixth failure reaches 6, fails the check and disconnects.
                this.service.retryCount++;
                boolean retry = false;
                try {
                    // Retry only while the connector is still active and fewer than 6 attempts were made
                    retry = this.service.connector != null && this.service.connector.isActive() && this.service.retryCount < 6;
                } catch (Exception unused) {
                }
                // An exception while checking the connector leaves retry false, which leads to
                // disconnect.
                if (retry) {
                    this.service.connect();
                    return;
                }
            }
            // This is reached both for message 3 and for a retry that was refused.
            this.service.disconnect();
            return;
        }
        // Message 1 path: send the user to the home screen and announce the target device before
        // capture starts.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.service.startActivity(intent);
        this.service.showToast(String.format(this.service.getString(R.string.mirror_to_success), this.service.targetDevice.getName()));
        this.service.setMirroring(true);
        this.service.startCapture();
        // Resetting the count gives a later connection drop a fresh set of five reconnects.
        this.service.retryCount = 0;
    }
}
