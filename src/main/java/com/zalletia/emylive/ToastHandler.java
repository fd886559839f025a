package com.zalletia.emylive;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class ToastHandler extends Handler {
    final EMyLiveActivity activity;

    ToastHandler(EMyLiveActivity activity) {
        this.activity = activity;
    }

    // 要做的事情
    @Override
    public void handleMessage(Message msg) {
        // Message 0 carries a String in obj, shown as a short toast with the application context;
        // other message codes are ignored.
        switch (msg.what) {
            case 0:
                Toast.makeText(activity.getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

}
