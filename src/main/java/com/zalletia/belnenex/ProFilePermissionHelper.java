/*
 * Gates two ProFileActivity actions behind storage permissions. Each request method runs its
 * action at once if the permission is held, and otherwise asks the system with request code 8
 * (write) or 9 (read). The activity must pass its permission result to handlePermissionResult,
 * which runs the pending action when permission is granted.
 */
package com.zalletia.belnenex;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class ProFilePermissionHelper {
    private static final String[] readPermissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
    private static final String[] writePermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

    static void requestWriteStoragePermission(ProFileActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, writePermissions)) {
            activity.startCameraCacheService();
        } else {
            ActivityCompat.requestPermissions(activity, writePermissions, 8);
        }
    }

    static void handlePermissionResult(ProFileActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 8:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.startCameraCacheService();
                    return;
                }
                // A denied write request does nothing, unlike the read case below, which shows the
                // rationale.
                return;
            case 9:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.refreshFiles();
                    return;
                } else {
                    activity.showPermissionRationale();
                    return;
                }
            // Request codes other than 8 and 9 are ignored.
            default:
                return;
        }
    }

    static void requestReadStoragePermission(ProFileActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, readPermissions)) {
            activity.refreshFiles();
        } else {
            ActivityCompat.requestPermissions(activity, readPermissions, 9);
        }
    }
}
