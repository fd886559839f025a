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
        int i = message.what;
        // Message 3 and a refused retry both fall through to disconnect, while unknown message
        // codes are ignored.
        if (i != 1) {
            if (i != 2) {
                if (i != 3) {
                    return;
                }
            } else {
                Log.d("belnenex", "do connect  retry " + this.service.retryCount);
                AndroidMirrorScreenCaptureService androidMirrorScreenCaptureService = this.service;
                // The counter rises before the check, so after a success resets it to zero, at
                // most five reconnects run before disconnecting.
                androidMirrorScreenCaptureService.retryCount = androidMirrorScreenCaptureService.retryCount + 1;
                boolean z = false;
                try {
                    // Retry only while the connector is still active and fewer than 6 attempts were made
                    z = this.service.connector != null && this.service.connector.isActive() && this.service.retryCount < 6;
                } catch (Exception unused) {
                }
                // An exception while checking the connector leaves z false, which leads to
                // disconnect.
                if (z) {
                    this.service.connect();
                    return;
                }
            }
            this.service.disconnect();
            return;
        }
        // On success the user is sent home before capture begins.
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        intent.addFlags(268435456);
        this.service.startActivity(intent);
        this.service.showToast(String.format(this.service.getString(R.string.mirror_to_success), this.service.targetDevice.getName()));
        this.service.setMirroring(true);
        this.service.startCapture();
        this.service.retryCount = 0;
    }
}
