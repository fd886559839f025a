/*
 * Handles a tap on one row of the Wi-Fi list. It reads the row's BSSID from the activity's
 * networkList and finds the matching ScanResult. It then connects at once, reuses a stored
 * password, or asks for one in a dialog. The dialog's buttons hand off to PasswordOkListener and
 * PasswordCancelListener, which reach the activity back through this listener's adapter.
 */
package com.zalletia.belnenex;

import android.app.AlertDialog;
import android.net.wifi.ScanResult;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.jcast.client.R;

class NetworkItemClickListener implements View.OnClickListener {
    final WifiListAdapter adapter;
    final int position;

    NetworkItemClickListener(WifiListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        ScanResult selectedResult = null;
        String bssId = this.adapter.activity.networkList.get(this.position).get("BSSID").toString();
        String storedPassword = this.adapter.activity.getPreference(bssId);
        // The loop does not stop at the first hit, so if several scan results share the BSSID the
        // last one wins; with no match the tap does nothing.
        for (ScanResult sr : this.adapter.activity.scanResults) {
            if (sr.BSSID.equals(bssId)) {
                selectedResult = sr;
            }
        }
        if (selectedResult != null) {
            // Open rows are recognized by the icon resource stored under "Type" and connect with a
            // null password, without looking at any stored one.
            if (this.adapter.activity.networkList.get(this.position).get("Type").equals(R.drawable.wifi_open)) {
                this.adapter.activity.connectToNetwork(selectedResult, null);
            } else if (storedPassword != null) {
                this.adapter.activity.showConnectDialog(selectedResult, storedPassword);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.activity);

                builder.setTitle(this.adapter.activity.networkList.get(this.position).get("Name").toString());
                builder.setMessage(this.adapter.activity.enterPassword);
                EditText passwordInput = new EditText(this.adapter.activity);
                // The password variation masks the typed characters.
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                builder.setView(passwordInput);
                builder.setPositiveButton(this.adapter.activity.connectLabel, new PasswordOkListener(this, passwordInput, selectedResult));
                builder.setNegativeButton(this.adapter.activity.cancelLabel, new PasswordCancelListener(this));
                builder.show();
            }
        }
    }
}
