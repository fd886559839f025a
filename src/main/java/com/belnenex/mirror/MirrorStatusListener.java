package com.belnenex.mirror;

import com.zalletia.escreen.util.AppLog;

class MirrorStatusListener implements MirrorStatusCallback {
    final AndroidMirrorScreenCaptureService service;

    MirrorStatusListener(AndroidMirrorScreenCaptureService androidMirrorScreenCaptureService) {
        this.service = androidMirrorScreenCaptureService;
    }

    @Override // com.belnenex.mirror.MirrorStatusCallback
    public void onStatusCode(int i) {
        AppLog.log("statusCode is " + i);
        // Status 0 starts mirroring, 1 ends the session, and any other code schedules a reconnect
        // attempt after 500 ms.
        if (i == 0) {
            this.service.handler.sendEmptyMessage(1);
        } else if (i != 1) {
            this.service.handler.sendEmptyMessageDelayed(2, 500L);
        } else {
            this.service.handler.sendEmptyMessage(3);
        }
    }
}
