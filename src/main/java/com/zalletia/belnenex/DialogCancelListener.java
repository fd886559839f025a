package com.zalletia.belnenex;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {
    final PasswordDialog dialog;

    DialogCancelListener(PasswordDialog this$0) {
        this.dialog = this$0;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        this.dialog.activity.openFindDevice();
    }
}
