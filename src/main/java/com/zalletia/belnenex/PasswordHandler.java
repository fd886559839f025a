package com.zalletia.belnenex;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.jcast.client.R;

class PasswordHandler extends Handler {
    final PasswordDialog owner;

    PasswordHandler(PasswordDialog this$0, Looper x0) {
        super(x0);
        this.owner = this$0;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                if (this.owner.passwordDialog.isShowing()) {
                    this.owner.passwordDialog.dismiss();
                }
                if (this.owner.successListener != null) {
                    this.owner.successListener.onSuccess();
                }
                this.owner.sendHello();
                this.owner.activity.startService(new Intent(this.owner.activity, HeartBeatServer.class));
                Toast.makeText(this.owner.activity, this.owner.activity.getString(R.string.str_password_success), 0).show();
                break;
            case 2:
                if (!this.owner.passwordDialog.isShowing()) {
                    this.owner.passwordDialog.show();
                }
                Toast.makeText(this.owner.activity, this.owner.activity.getString(R.string.str_password_failed), 0).show();
                break;
            case 3:
                if (!this.owner.progressDialog.isShowing()) {
                    this.owner.progressDialog.show();
                    break;
                }
                break;
            case 4:
                if (this.owner.progressDialog.isShowing()) {
                    this.owner.progressDialog.dismiss();
                    break;
                }
                break;
        }
        super.handleMessage(msg);
    }
}
