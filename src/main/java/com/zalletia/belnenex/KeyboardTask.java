/*
 * Runs on the activity handler's thread to act on a remote message code. Code 1536 opens the
 * keyboard screen; any other code finishes the open keyboard instance, if there is one, and clears
 * its static reference.
 */
package com.zalletia.belnenex;

import com.zalletia.belnenex.tvremote.KeyboardActivity;

class KeyboardTask implements Runnable {
    final int messageCode;
    final AirMouseListener owner;

    KeyboardTask(AirMouseListener owner, int messageCode) {
        this.owner = owner;
        this.messageCode = messageCode;
    }

    @Override
    public void run() {
        if (this.messageCode == 1536) {
            this.owner.activity.openActivity(KeyboardActivity.class);
        } else if (KeyboardActivity.instance != null) {
            KeyboardActivity.instance.finish();
            KeyboardActivity.instance = null;
        }
    }
}
