package com.zalletia.belnenex;

import android.content.DialogInterface;
import android.net.wifi.ScanResult;

/**
 * "Connect" in the saved-password dialog: joins the network with the saved password.
 */
class ConnectDialogListener implements DialogInterface.OnClickListener {
    final AutoConnectWifiActivity activity;
    final ScanResult accessPoint;
    final String password;

    ConnectDialogListener(AutoConnectWifiActivity activity, ScanResult accessPoint, String password) {
        this.activity = activity;
        this.accessPoint = accessPoint;
        this.password = password;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.connectToNetwork(accessPoint, password);
    }
}
