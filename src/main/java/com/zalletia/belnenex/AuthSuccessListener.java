/*
 * Password dialog callback that, on success, registers the connect task's socket, address, name
 * and port with the application object, then logs it.
 */
package com.zalletia.belnenex;

import android.util.Log;

class AuthSuccessListener implements PasswordDialog.OnPasswordSuccessListener {

	final MainActivity.ConnectTask host;

	AuthSuccessListener(MainActivity.ConnectTask host) {
		this.host = host;
	}

	@Override
	public void onSuccess() {
		host.activity.app.setSocketWithName(host.socket, host.deviceIp,host.deviceName,host.devicePort);
		Log.d("belnenex", "auth password success");
	}

}
