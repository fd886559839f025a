/*
 * Forwards each edit of the watched text to the device through the shared controller, with 0 as
 * the second argument. It sends the length before the change, a space, and the whole new text. The
 * length is captured in beforeTextChanged so that afterTextChanged can send it; for example,
 * typing "c" after "ab" sends "2 abc".
 */
package com.zalletia.belnenex.tvremote;

import android.text.Editable;
import android.text.TextWatcher;

import com.zalletia.escreen.util.AppLog;

class DeleteTrackingWatcher implements TextWatcher {
    int lastLength;
    final RemoteMainActivity activity;

    DeleteTrackingWatcher(RemoteMainActivity activity) {

        this.activity = activity;
        lastLength = 0;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        lastLength = s.length();
        AppLog.log("before change," + "deletesurroundinglength== " + lastLength);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        RemoteMainActivity.controller.sendText(lastLength + " " + s.toString(), 0);
    }
}
