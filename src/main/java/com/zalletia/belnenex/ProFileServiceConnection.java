/*
 * Stores the IHttpServer proxy on ProFileActivity once the bound service connects. A disconnect
 * leaves the stored reference unchanged, so the activity keeps the last proxy it received.
 */
package com.zalletia.belnenex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class ProFileServiceConnection implements ServiceConnection {
    final ProFileActivity activity;

    ProFileServiceConnection(ProFileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        this.activity.httpServer = IHttpServer.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
    }
}
