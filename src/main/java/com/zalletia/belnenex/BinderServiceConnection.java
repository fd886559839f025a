/*
 * Service connection that stores the bound binder, wrapped as an IHttpServer proxy, on
 * MainActivity; disconnection leaves the stored proxy in place.
 */
package com.zalletia.belnenex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class BinderServiceConnection implements ServiceConnection {
	final MainActivity activity;

	BinderServiceConnection(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		activity.httpServer = IHttpServer.Stub.asInterface(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}
}
