/*
 * When the password dialog is cancelled, returns the user to the device-finding screen through the
 * activity that owns the dialog.
 */
package com.zalletia.belnenex;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {
    final PasswordDialog dialog;

    DialogCancelListener(PasswordDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        this.dialog.activity.openFindDevice();
    }
}
