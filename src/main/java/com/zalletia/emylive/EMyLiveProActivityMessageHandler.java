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

    public void handleMessage(Message paramMessage) {
        switch (paramMessage.what) {
            case 1:
                // For what 1, obj is a file path. The parent directory, a one-name list and index
                // 0 (size 1 minus 1) are passed on. Then the activity finishes.
                File localFile1 = new File((String) paramMessage.obj);
                String str = localFile1.getParent();
                File[] arrayOfFile = new File(str).listFiles();
                ArrayList localArrayList = new ArrayList();
                localArrayList.add(localFile1.getName());
                this.activity.sendOpenImages(str, localArrayList, -1
                        + localArrayList.size());
                this.activity.finish();
                break;
            case 0:
                // For what 0, the int setting is read and passed on with "onelong". Then obj,
                // which must be a String, is shown as a toast, and the saved picture is opened on
                // the box (what 1). Other codes are ignored.
                int i = this.activity.settings.getIntSetting();
                this.activity.sendAuthCommand(i, "onelong");
                Toast.makeText(this.activity.getApplicationContext(),
                        (String) paramMessage.obj, 0).show();
                sendMessage(obtainMessage(1, paramMessage.obj));
        }
    }
}
