/*
 * Maps status codes to handler messages. Code 0 posts message 1 at once, code 1 posts message 3,
 * and any other code posts message 2.
 */
package com.belnenex.mirror;

import com.zalletia.escreen.util.AppLog;

class MirrorStatusListener implements MirrorStatusCallback {
    final AndroidMirrorScreenCaptureService service;

    MirrorStatusListener(AndroidMirrorScreenCaptureService androidMirrorScreenCaptureService) {
        this.service = androidMirrorScreenCaptureService;
    }

    @Override
    public void onStatusCode(int code) {
        AppLog.log("statusCode is " + code);
        if (code == 0) {
            this.service.handler.sendEmptyMessage(1);
        } else if (code != 1) {
            // The 500 ms delay spaces out the reconnect attempts.
            this.service.handler.sendEmptyMessageDelayed(2, 500L);
        } else {
            this.service.handler.sendEmptyMessage(3);
        }
    }
}
