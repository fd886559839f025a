/*
 * Sends each text that the fading text view reports to the device as "0 " followed by the text,
 * with 1 as sendText's second argument. Key events are not handled here. Both callbacks return
 * false.
 */
package com.zalletia.belnenex.tvremote;

import android.view.KeyEvent;

import com.zalletia.belnenex.tvremote.widget.FadingTextView;

class FeedbackListener implements FadingTextView.FadingTextListener {

    FeedbackListener(RemoteMainActivity activity) {

        this.activity = activity;
    }

    final RemoteMainActivity activity;

    @Override
    public boolean onText(CharSequence text) {
        RemoteMainActivity.controller.sendText("0 " + text.toString(), 1);
        return false;
    }

    @Override
    public boolean onKey(int keyCode, KeyEvent event) {
        return false;
    }
}
