/*
 * When message.what is 0, shows message.obj as a short toast on the activity's application
 * context; obj must be a String. Other codes are ignored.
 */
package com.zalletia.emylive;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class EMyLiveActivity9MessageHandler extends Handler {
    final EMyLiveActivity9 activity;

    EMyLiveActivity9MessageHandler(EMyLiveActivity9 activity) {
        this.activity = activity;
    }

    public void handleMessage(Message message) {
        if (message.what == 0)
            Toast.makeText(this.activity.getApplicationContext(),
                    (String) message.obj, Toast.LENGTH_SHORT).show();
    }
}
