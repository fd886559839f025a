/*
 * Positive-button handler for the password dialog. It reads the typed text and passes it, with the
 * chosen ScanResult, to the activity's connectToNetwork, reaching the activity through the parent
 * listener's adapter.
 */
package com.zalletia.belnenex;

import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.text.Editable;
import android.widget.EditText;

class PasswordOkListener implements DialogInterface.OnClickListener {
    final NetworkItemClickListener parent;
    final EditText input;
    final ScanResult result;

    PasswordOkListener(NetworkItemClickListener parent, EditText input, ScanResult result) {
        this.parent = parent;
        this.input = input;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // An empty field gives an empty string here, not null.
        Editable value = this.input.getText();
        this.parent.adapter.activity.connectToNetwork(this.result, value.toString());
        dialog.dismiss();
    }
}
