package com.zalletia.emylive;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

class EMyLiveProActivityMessageHandler extends Handler {
    final EMyLiveProActivity activity;

    EMyLiveProActivityMessageHandler(EMyLiveProActivity activity) {
        this.activity = activity;
    }

    public void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                // For what 1, obj is a file path. The parent directory, a one-name list and index
                // 0 (size 1 minus 1) are passed on. Then the activity finishes.
                File picture = new File((String) message.obj);
                String dir = picture.getParent();
                ArrayList<String> names = new ArrayList<String>();
                names.add(picture.getName());
                this.activity.sendOpenImages(dir, names, names.size() - 1);
                this.activity.finish();
                break;
            case 0:
                // For what 0, the web server port is read and passed on with "onelong". Then obj,
                // which must be a String, is shown as a toast, and the saved picture is opened on
                // the box (what 1). Other codes are ignored.
                int port = this.activity.settings.getWebServerPort();
                this.activity.sendAuthCommand(port, "onelong");
                Toast.makeText(this.activity.getApplicationContext(),
                        (String) message.obj, Toast.LENGTH_SHORT).show();
                sendMessage(obtainMessage(1, message.obj));
        }
    }
}
