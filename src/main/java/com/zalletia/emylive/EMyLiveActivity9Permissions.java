/*
 * Gates two activity actions behind runtime permissions: switching voice needs RECORD_AUDIO and a
 * snapshot needs WRITE_EXTERNAL_STORAGE. Each ensure method runs its action at once when the
 * permission is already held, and otherwise requests it. The activity must pass its permission
 * result to onPermissionResult, which matches the request code and runs the action only if every
 * grant passed. The voice choice waits in the static pendingAction between request and result,
 * while the snapshot needs no saved state.
 */
package com.zalletia.emylive;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class EMyLiveActivity9Permissions {
    /**
     * Request codes 0 and 1; EMyLiveProActivityPermissions uses 2 and 3, so results from the two
     * sets can be told apart.
     */
    private static final int REQ_AUDIO = 0;
    private static final int REQ_STORAGE = 1;

    private static final String[] audioPermissions = {
            Manifest.permission.RECORD_AUDIO
    };
    private static final String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Holds the enable flag of the latest audio request until its result arrives; a newer request
     * replaces it, and every REQ_AUDIO result clears it.
     */
    private static GrantableRequest pendingAction;

    static void ensureAudioThenRun(EMyLiveActivity9 activity, boolean enable) {
        if (PermissionUtils.hasSelfPermissions(activity, audioPermissions)) {
            activity.setVoiceEnabled(enable);
        } else {
            pendingAction = new PendingPermissionAction(activity, enable);
            ActivityCompat.requestPermissions(activity, audioPermissions, REQ_AUDIO);
        }
    }

    static void ensureStorageThenRun(EMyLiveActivity9 activity) {
        if (PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
            activity.takeSnapshot();
        } else {
            ActivityCompat.requestPermissions(activity, storagePermissions, REQ_STORAGE);
        }
    }

    static void onPermissionResult(EMyLiveActivity9 activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
        case REQ_AUDIO:
            if (PermissionUtils.verifyPermissions(grantResults) && pendingAction != null) {
                pendingAction.grant();
            }
            pendingAction = null;
            break;
        case REQ_STORAGE:
            if (PermissionUtils.verifyPermissions(grantResults)) {
                activity.takeSnapshot();
            }
            break;
        default:
            break;
        }
    }

    private static final class PendingPermissionAction implements GrantableRequest {
        /**
         * Weak, so a waiting request does not keep a finished activity alive; grant and proceed
         * then do nothing.
         */
        private final WeakReference<EMyLiveActivity9> activityRef;
        private final boolean recordFlag;

        private PendingPermissionAction(EMyLiveActivity9 activity, boolean enable) {
            this.activityRef = new WeakReference<EMyLiveActivity9>(activity);
            this.recordFlag = enable;
        }

        public void grant() {
            EMyLiveActivity9 activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.setVoiceEnabled(recordFlag);
        }

        public void proceed() {
            EMyLiveActivity9 activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, audioPermissions, REQ_AUDIO);
        }

        public void cancel() {
        }
    }
}
