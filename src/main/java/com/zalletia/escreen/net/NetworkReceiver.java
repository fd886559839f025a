package com.zalletia.escreen.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Ends the live session when the Wi-Fi is switched off or disconnects. The sticky state delivered
 * on registering is ignored, so only a change while streaming counts.
 */
public class NetworkReceiver extends BroadcastReceiver {
	private final ExitListener listener;

	public NetworkReceiver(ExitListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (isInitialStickyBroadcast()) {
			return;
		}
		boolean lost = false;
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			lost = state == WifiManager.WIFI_STATE_DISABLED || state == WifiManager.WIFI_STATE_DISABLING;
		} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			lost = info != null && info.getState() == NetworkInfo.State.DISCONNECTED;
		}
		if (lost) {
			listener.onExit();
		}
	}
}
