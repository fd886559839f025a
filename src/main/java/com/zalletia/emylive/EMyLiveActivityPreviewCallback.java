/*
 * Wraps each camera preview frame as an NV21 YuvImage sized by the activity's previewWidth and
 * previewHeight. It stores the image in previewImage, replacing the previous frame.
 */
package com.zalletia.emylive;

import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.hardware.Camera;

class EMyLiveActivityPreviewCallback implements Camera.PreviewCallback {
    final EMyLiveActivity activity;

    EMyLiveActivityPreviewCallback(EMyLiveActivity activity) {
        this.activity = activity;
    }

    public void onPreviewFrame(byte[] data, Camera camera) {
        this.activity.previewImage = new YuvImage(data, ImageFormat.NV21, this.activity.previewWidth,
                this.activity.previewHeight, null);
    }
}
