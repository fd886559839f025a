/*
 * Routes MainActivity's permission requests and their results to the matching action. Each request
 * method runs the action at once when the permission is already held. Otherwise it asks for the
 * permission under its own request code: 4 for write storage, 5 for camera and 7 for read storage.
 * The overlay permission uses code 6 through a settings screen. The result methods must receive
 * these same codes to continue.
 */
package com.zalletia.belnenex;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class PermissionHelper {

    private static final String[] CAMERA_PERMISSIONS = {"android.permission.CAMERA"};
    private static final String[] OVERLAY_PERMISSIONS = {"android.permission.SYSTEM_ALERT_WINDOW"};
    private static final String[] READ_STORAGE_PERMISSIONS = {"android.permission.READ_EXTERNAL_STORAGE"};
    private static final String[] STORAGE_PERMISSIONS = {"android.permission.WRITE_EXTERNAL_STORAGE"};

    static void requestStoragePermission(MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, STORAGE_PERMISSIONS)) {
            activity.startCameraCache();
        } else {
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, 4);
        }
    }

    /**
     * Handles the return from the overlay settings screen. Request code 6 leads to screen
     * mirroring if drawing over other apps is now allowed; otherwise the overlay rationale is
     * shown.
     */
    static void onOverlayPermissionResult(MainActivity activity, int requestCode) {
        if (requestCode == 6) {
            if (PermissionUtils.hasSelfPermissions(activity, OVERLAY_PERMISSIONS) || Settings.canDrawOverlays(activity)) {
                activity.startScreenMirror();
            } else {
                activity.showOverlayRationale();
            }
        }
    }

    /**
     * Grants are checked with verifyPermissions over the whole result array. A denied
     * write-storage request (4) does nothing, while a denied camera request (5) or read-storage
     * request (7) shows its rationale.
     */
    static void onRequestPermissionsResult(MainActivity activity, int requestCode, int[] grantResults) {
        if (requestCode == 4) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                activity.startCameraCache();
            }
        } else if (requestCode == 5) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                activity.openEMyLive();
            } else {
                activity.showCameraRationale();
            }
        } else if (requestCode == 7) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                activity.initMediaScanner();
            } else {
                activity.showStorageRationale();
            }
        }
    }

    static void requestCameraPermission(MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, CAMERA_PERMISSIONS)) {
            activity.openEMyLive();
        } else {
            ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, 5);
        }
    }

    /**
     * Either the manifest permission check or Settings.canDrawOverlays counts as granted. When a
     * rationale is due, the activity shows it first with a callback. Otherwise the user goes
     * straight to the overlay settings for this package and comes back with code 6.
     */
    static void requestOverlayPermission(MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, OVERLAY_PERMISSIONS) || Settings.canDrawOverlays(activity)) {
            activity.startScreenMirror();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, OVERLAY_PERMISSIONS)) {
            activity.showSystemAlertRationale(new OverlayPermissionCallback(activity));
        } else {
            activity.startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName())), 6);
        }
    }

    static void requestReadStoragePermission(MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, READ_STORAGE_PERMISSIONS)) {
            activity.initMediaScanner();
        } else {
            ActivityCompat.requestPermissions(activity, READ_STORAGE_PERMISSIONS, 7);
        }
    }

    /**
     * Callback for the overlay rationale: proceed opens the overlay settings with code 6, and
     * cancel shows the overlay rationale. It holds the activity weakly, so a pending rationale
     * does not keep a destroyed activity alive, and it does nothing once the activity has been
     * collected.
     */
    private static final class OverlayPermissionCallback implements PermissionRequest {
        private final WeakReference<MainActivity> activityRef;

        private OverlayPermissionCallback(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            MainActivity activity = this.activityRef.get();
            if (activity != null) {
                activity.startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName())), 6);
            }
        }

        @Override
        public void cancel() {
            MainActivity activity = this.activityRef.get();
            if (activity != null) {
                activity.showOverlayRationale();
            }
        }
    }
}
