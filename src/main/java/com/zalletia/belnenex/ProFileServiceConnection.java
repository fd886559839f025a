package com.zalletia.belnenex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class ProFileServiceConnection implements ServiceConnection {
    final ProFileActivity activity;

    ProFileServiceConnection(ProFileActivity this$0) {
        this.activity = this$0;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        this.activity.tempAdapter = IHttpServer.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
    }
}
