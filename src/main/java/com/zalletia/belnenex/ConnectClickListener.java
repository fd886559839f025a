package com.zalletia.belnenex;

import android.view.View;

class ConnectClickListener implements View.OnClickListener {
    final PasswordDialog dialog;

    ConnectClickListener(PasswordDialog this$0) {
        this.dialog = this$0;
    }

    @Override
    public void onClick(View view) {
        String value = this.dialog.passwordInput.getText().toString();
        this.dialog.checkPassword(value);
    }
}
