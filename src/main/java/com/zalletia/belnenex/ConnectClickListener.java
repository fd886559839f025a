/*
 * Reads the typed password when the connect button is tapped and passes it to the dialog's
 * checkPassword, which starts the background verification.
 */
package com.zalletia.belnenex;

import android.view.View;

class ConnectClickListener implements View.OnClickListener {
    final PasswordDialog dialog;

    ConnectClickListener(PasswordDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        String value = this.dialog.passwordInput.getText().toString();
        this.dialog.checkPassword(value);
    }
}
