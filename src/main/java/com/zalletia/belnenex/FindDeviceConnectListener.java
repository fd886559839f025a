/*
 * Starts a new device search once the Wi-Fi connector reports a connection, holding the activity's
 * lock while it searches.
 */
package com.zalletia.belnenex;

class FindDeviceConnectListener implements WifiConnector.OnConnectedListener {
    final FindDeviceActivity activity;

    FindDeviceConnectListener(FindDeviceActivity activity) {
        this.activity = activity;
    }

    public boolean onConnected() {
        // Holding the lock keeps this search from running alongside other code that holds the same
        // lock.
        synchronized(this.activity.lock) {
            this.activity.searchDevices();
            return false;
        }
    }
}
