/*
 * Static permission gates for three actions of the remote screen. The pen settings dialog needs
 * overlay access, live view needs the camera, and the file screen needs storage read access. Each
 * request method runs its action at once when access is already held. Otherwise it asks for access
 * with its own request code. The activity passes results back, through onOverlayResult for the
 * settings screen and onPermissionResult for runtime grants. Those methods check the code and then
 * run the action.
 */
package com.zalletia.belnenex.tvremote;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class PermissionHelper {
    /**
     * Distinct codes let the result callbacks tell the three requests apart. Results with any
     * other code are ignored.
     */
    private static final int REQUEST_CODE_PERMISSION_OVERLAY = 10;
    private static final int REQUEST_CODE_PERMISSION_CAMERA = 11;
    private static final int REQUEST_CODE_PERMISSION_STORAGE = 12;

    private static final String[] overlayPermissions = new String[]{
            Manifest.permission.SYSTEM_ALERT_WINDOW,
    };

    private static final String[] cameraPermissions = new String[]{
            Manifest.permission.CAMERA,
    };

    private static final String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    static void requestOverlayPermission(RemoteMainActivity activity) {
        // Overlay access is a special setting, not a runtime grant, so the user is sent to the
        // system screen for this package. canDrawOverlays is checked too.
        if (!PermissionUtils.hasSelfPermissions(activity, overlayPermissions) && !Settings.canDrawOverlays(activity)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, REQUEST_CODE_PERMISSION_OVERLAY);
        } else {
            activity.showPenSettingDialog();
        }
    }

    static void onOverlayResult(RemoteMainActivity activity, int requestCode) {
        if (requestCode == REQUEST_CODE_PERMISSION_OVERLAY) {
            // The result code from the settings screen is not used. Access is checked again, and a
            // refusal ends quietly.
            if (PermissionUtils.hasSelfPermissions(activity, overlayPermissions) || Settings.canDrawOverlays(activity)) {
                activity.showPenSettingDialog();
            }
        }
    }

    /**
     * Handling callback for permission requests that will be received.
     */
    static void onPermissionResult(RemoteMainActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_CAMERA:
                // A denied camera request does nothing more, while a denied storage request shows
                // a rationale.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.openLiveActivity();
                }
                break;
            case REQUEST_CODE_PERMISSION_STORAGE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.openProFileActivity();
                } else {
                    activity.showStoragePermissionRationale();
                }
                break;
        }
    }


    static void requestCameraPermission(RemoteMainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, cameraPermissions)) {
            activity.openLiveActivity();
        } else {
            ActivityCompat.requestPermissions(activity, cameraPermissions, REQUEST_CODE_PERMISSION_CAMERA);
        }
    }

    static void requestStoragePermission(RemoteMainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
            activity.openProFileActivity();
        } else {
            ActivityCompat.requestPermissions(activity, storagePermissions, REQUEST_CODE_PERMISSION_STORAGE);
        }
    }
}
