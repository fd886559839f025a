/*
 * Ties the preview surface to EMyLiveProActivity's static camera. Each size change updates the
 * activity's preview size and restarts the preview. Destroying the surface stops the preview,
 * detaches the frame callback, releases the camera and clears the last frame.
 */
package com.zalletia.emylive;

import android.view.SurfaceHolder;

class EMyLiveProActivitySurfaceCallback implements SurfaceHolder.Callback {
    final EMyLiveProActivity activity;

    EMyLiveProActivitySurfaceCallback(EMyLiveProActivity activity) {
        this.activity = activity;
    }

    public void surfaceChanged(SurfaceHolder holder,
            int format, int width, int height) {
        this.activity.updatePreviewSize(width, height);
        this.activity.restartPreview();
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        if (EMyLiveProActivity.camera != null) {
            EMyLiveProActivity.camera.stopPreview();
            EMyLiveProActivity.camera.setPreviewCallback(null);
            EMyLiveProActivity.camera.release();
            // Cleared so that later null checks of the static field see no camera.
            EMyLiveProActivity.camera = null;
        }
        this.activity.yuvFrame = null;
    }
}
