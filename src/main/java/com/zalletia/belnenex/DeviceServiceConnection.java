/*
 * Once the service is bound, stores its binder on FindDeviceActivity as an IHttpServer proxy. A
 * disconnect leaves the old proxy in place.
 */
package com.zalletia.belnenex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class DeviceServiceConnection implements ServiceConnection {
	
	final FindDeviceActivity activity;

	DeviceServiceConnection(FindDeviceActivity activity) {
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
