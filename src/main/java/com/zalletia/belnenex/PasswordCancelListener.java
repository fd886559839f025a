/*
 * Negative-button handler for the password dialog; it only cancels the dialog, so no connection is
 * attempted.
 */
package com.zalletia.belnenex;

import android.content.DialogInterface;

class PasswordCancelListener implements DialogInterface.OnClickListener {
    final NetworkItemClickListener parent;

    PasswordCancelListener(NetworkItemClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
