/*
 * Follows a connection started by WifiConnector.connect. A supplicant state broadcast that carries
 * an error ends the attempt: the network is removed and the receiver unregistered. Other
 * broadcasts check the Wi-Fi network state. They retry the config when the supplicant connection
 * changes while not connected, and they finish once connected to the config's BSSID, notifying the
 * listener. Both endings clear connecting and dismiss the progress dialog.
 */
package com.zalletia.belnenex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Toast;

class WifiStateReceiver extends BroadcastReceiver {
    final WifiConnector connector;

    WifiStateReceiver(WifiConnector connector) {
        this.connector = connector;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String act = intent.getAction();
        if (!intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo.State mWiFiNetworkState = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            WifiInfo wifiinfo = this.connector.wifiManager.getConnectionInfo();
            // A supplicant connection change while not connected adds and enables the same config
            // again.
            if (act.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION) && NetworkInfo.State.CONNECTED != mWiFiNetworkState) {
                this.connector.connectNetwork(this.connector.config);
            }
            // Success requires a match on the config's BSSID, not just any Wi-Fi connection, so
            // joining another saved network leaves the attempt running.
            if (NetworkInfo.State.CONNECTED == mWiFiNetworkState && this.connector.connecting && wifiinfo.getBSSID() != null && wifiinfo.getBSSID().equals(this.connector.config.BSSID)) {
                if (wifiinfo.getSSID() != null) {
                    Toast.makeText(this.connector.context, this.connector.connectedMessage + wifiinfo.getSSID(), Toast.LENGTH_SHORT).show();
                }
                this.connector.context.unregisterReceiver(this.connector.wifiReceiver);
                this.connector.connecting = false;
                if (this.connector.connectListener != null) {
                    this.connector.connectListener.onConnected();
                }
            } else {
                // Broadcasts that do not end the attempt return before dismissProgress, so the
                // dialog stays up.
                return;
            }
        } else if (intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR) && this.connector.connecting) {
            Toast.makeText(this.connector.context, this.connector.errorMessage, Toast.LENGTH_SHORT).show();
            this.connector.wifiManager.removeNetwork(this.connector.networkId);
            this.connector.context.unregisterReceiver(this.connector.wifiReceiver);
            this.connector.connecting = false;
        } else {
            return;
        }
        this.connector.dismissProgress();
    }
}
