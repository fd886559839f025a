package com.zalletia.belnenex;

import android.util.Log;

class PasswordCheckTask implements Runnable {
    final PasswordDialog owner;
    final String password;

    PasswordCheckTask(PasswordDialog passwordDialog, String str) {
        this.owner = passwordDialog;
        this.password = str;
    }

    @Override
    public void run() {
        try {
            this.owner.handler.sendEmptyMessage(3);
            String result = this.owner.sendPasswordCheck(this.password);
            Thread.sleep(1000);
            if (result == null || !result.contains("success")) {
                Log.e("belnenex", "failed");
                this.owner.handler.sendEmptyMessage(2);
            } else {
                Log.e("belnenex", "success");
                this.owner.handler.sendEmptyMessage(1);
            }
            this.owner.handler.sendEmptyMessage(4);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
