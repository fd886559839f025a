/*
 * Surface callback for EMyLiveActivity's camera preview. Each size change applies the camera
 * parameters and restarts the preview. Destruction stops and releases the shared static camera and
 * clears the activity's stored preview image, so nothing uses the released camera.
 */
package com.zalletia.emylive;

import android.view.SurfaceHolder;

class PreviewSurfaceCallback implements SurfaceHolder.Callback {
    final EMyLiveActivity activity;

    PreviewSurfaceCallback(EMyLiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int surfaceWidth, int surfaceHeight) {
        activity.applyCameraParams(surfaceWidth, surfaceHeight);
        activity.restartPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (EMyLiveActivity.camera != null) {
            EMyLiveActivity.camera.stopPreview();
            EMyLiveActivity.camera.setPreviewCallback(null);
            EMyLiveActivity.camera.release();
            EMyLiveActivity.camera = null;
        }

        activity.previewImage = null;
    }
}
