/*
 * Reacts to keyboard control messages from the device. A control type of 1536 posts message 3 to
 * the UI handler. Any other type toggles the soft input and then hides it from the hidden edit
 * text's window.
 */
package com.zalletia.belnenex.tvremote;

import android.view.inputmethod.InputMethodManager;

import com.zalletia.escreen.util.AppLog;

import remote.control.protocol.ListenerSocket;
import remote.control.protocol.MessageEvent;
import remote.control.protocol.MessageParser;

class KeyboardCommandListener implements ListenerSocket.MessageListener {

    final RemoteMainActivity activity;

    KeyboardCommandListener(RemoteMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMessage(MessageEvent event) {
        MessageParser parser = new MessageParser(event);
        int controlType = parser.getControlType();
        AppLog.log("keyboardSocket start......" + "controlType== " + controlType);
        if(controlType == 1536){
            // The focus and keyboard work is posted instead of done here, so it runs on the
            // handler's thread.
            activity.uiHandler.sendEmptyMessage(3);
        }else{
            activity.inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            activity.inputMethodManager.hideSoftInputFromWindow(activity.hiddenEditText.getWindowToken(),0);
        }

    }
}
