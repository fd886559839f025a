package com.zalletia.belnenex;

import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.preference.PreferenceManager;

/**
 * "Delete" in the saved-password dialog: forgets the network on the phone and its saved
 * password, then lists again.
 */
class ForgetDialogListener implements DialogInterface.OnClickListener {
    final AutoConnectWifiActivity activity;
    final ScanResult accessPoint;

    ForgetDialogListener(AutoConnectWifiActivity activity, ScanResult accessPoint) {
        this.activity = activity;
        this.accessPoint = accessPoint;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.forgetNetwork(accessPoint);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove(accessPoint.BSSID).commit();
        activity.updateAccessPoints();
    }
}
