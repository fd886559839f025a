/*
 * Performs the password check off the UI thread and reports each stage through the dialog's
 * main-looper handler. It posts show-progress, sends the password over the socket and waits one
 * second. It then posts success only when the reply contains "success", and failed otherwise,
 * including a null reply. Last, it posts hide-progress.
 */
package com.zalletia.belnenex;

import android.util.Log;

class PasswordCheckTask implements Runnable {
    final PasswordDialog owner;
    final String password;

    PasswordCheckTask(PasswordDialog passwordDialog, String password) {
        this.owner = passwordDialog;
        this.password = password;
    }

    @Override
    public void run() {
        try {
            this.owner.handler.sendEmptyMessage(PasswordDialog.MSG_SHOW_PROGRESS);
            String result = this.owner.sendPasswordCheck(this.password);
            Thread.sleep(1000);
            if (result == null || !result.contains("success")) {
                Log.e("belnenex", "failed");
                this.owner.handler.sendEmptyMessage(PasswordDialog.MSG_FAILED);
            } else {
                Log.e("belnenex", "success");
                this.owner.handler.sendEmptyMessage(PasswordDialog.MSG_SUCCESS);
            }
            this.owner.handler.sendEmptyMessage(PasswordDialog.MSG_HIDE_PROGRESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
