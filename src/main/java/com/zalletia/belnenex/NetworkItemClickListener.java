package com.zalletia.belnenex;

import android.app.AlertDialog;
import android.net.wifi.ScanResult;
import android.view.View;
import android.widget.EditText;

import com.jcast.client.R;

import java.util.HashMap;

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
        // position indexes networkList, and each row's "BSSID" links it to a scan result.
        String bssId = ((HashMap) this.adapter.activity.networkList.get(this.position)).get("BSSID").toString();
        String storedPassword = this.adapter.activity.getPreference(bssId);
        // The last scan result with a matching BSSID is used. If none matches, the tap does
        // nothing.
        for (ScanResult sr : this.adapter.activity.scanResults) {
            if (sr.BSSID.equals(bssId)) {
                selectedResult = sr;
            }
        }
        if (selectedResult != null) {
            // An open network is recognised by its "Type" icon resource and connects with a null
            // password.
            if (((HashMap) this.adapter.activity.networkList.get(this.position)).get("Type").equals(Integer.valueOf(R.drawable.wifi_open))) {
                this.adapter.activity.connectToNetwork(selectedResult, null);
            } else if (storedPassword != null) {
                this.adapter.activity.showConnectDialog(selectedResult, storedPassword);
            } else {
                AlertDialog.Builder localBuilder = new AlertDialog.Builder(this.adapter.activity);

                localBuilder.setTitle(((HashMap) this.adapter.activity.networkList.get(this.position)).get("Name").toString());
                localBuilder.setMessage(this.adapter.activity.enterPassword);
                EditText localEditText = new EditText(this.adapter.activity);
                // 129 is TYPE_CLASS_TEXT (1) plus TYPE_TEXT_VARIATION_PASSWORD (128), which masks
                // the typed characters.
                localEditText.setInputType(129);
                localBuilder.setView(localEditText);
                localBuilder.setPositiveButton(this.adapter.activity.connectLabel, new PasswordOkListener(this, localEditText, selectedResult));
                localBuilder.setNegativeButton(this.adapter.activity.cancelLabel, new PasswordCancelListener(this));
                localBuilder.show();
            }
        }
    }
}
