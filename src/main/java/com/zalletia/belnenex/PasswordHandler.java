/*
 * Applies the outcome of the password check on the main looper, driven by messages from
 * PasswordCheckTask. Success and failure update the password dialog and show a toast. The progress
 * codes show or hide the progress dialog only when its state differs, so a repeated message
 * changes nothing.
 */
package com.zalletia.belnenex;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.jcast.client.R;

class PasswordHandler extends Handler {
    final PasswordDialog owner;

    PasswordHandler(PasswordDialog dialog, Looper looper) {
        super(looper);
        this.owner = dialog;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // On success the dialog closes, the listener runs and the hello is sent. The heartbeat
            // service that showPasswordDialog stopped is then started again.
            case PasswordDialog.MSG_SUCCESS:
                if (this.owner.passwordDialog.isShowing()) {
                    this.owner.passwordDialog.dismiss();
                }
                if (this.owner.successListener != null) {
                    this.owner.successListener.onSuccess();
                }
                this.owner.sendHello();
                this.owner.activity.startService(new Intent(this.owner.activity, HeartBeatServer.class));
                Toast.makeText(this.owner.activity, this.owner.activity.getString(R.string.str_password_success), Toast.LENGTH_SHORT).show();
                break;
            // Shows the dialog that checkPassword dismissed again, so the user can retry.
            case PasswordDialog.MSG_FAILED:
                if (!this.owner.passwordDialog.isShowing()) {
                    this.owner.passwordDialog.show();
                }
                Toast.makeText(this.owner.activity, this.owner.activity.getString(R.string.str_password_failed), Toast.LENGTH_SHORT).show();
                break;
            case PasswordDialog.MSG_SHOW_PROGRESS:
                if (!this.owner.progressDialog.isShowing()) {
                    this.owner.progressDialog.show();
                    break;
                }
                break;
            case PasswordDialog.MSG_HIDE_PROGRESS:
                if (this.owner.progressDialog.isShowing()) {
                    this.owner.progressDialog.dismiss();
                    break;
                }
                break;
        }
        super.handleMessage(msg);
    }
}
