/*
 * Main-thread message handler for the remote screen, switched on msg.what. Code 0 shows the latest
 * decoded frame. Codes 1 and 2 are self-repeating timers: 1 recomputes the bitrate every second,
 * and 2 starts a capture-request thread every 100 ms. Code 3 focuses the hidden edit text and
 * shows the keyboard, and codes 4 to 6 change the pen, touch and eraser buttons and the static
 * mode. Only 1 and 2 reach the sendMessageDelayed at the end, because the other cases return
 * early.
 */
package com.zalletia.belnenex.tvremote;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zalletia.escreen.util.AppLog;
import com.jcast.client.R;

class MainHandler extends Handler {
    final RemoteMainActivity activity;

    MainHandler(RemoteMainActivity activity) {
        this.activity = activity;
    }

    public void handleMessage(Message msg) {
        Message repeat = null;
        // Set only by the repeating cases.
        int delay = 0;

        switch (msg.what) {

            case 0:
                // A frame decoded before the view exists is skipped.
                if (activity.touchPadMouseView != null && activity.screenBitmap!= null) {
                    activity.touchPadMouseView.setImageBitmap(activity.screenBitmap);
                }
                return;

            case 1:
                RemoteMainActivity.lastBitrate = RemoteMainActivity.computeBitrate();
                // Once started, message 1 reschedules itself every 1000 ms, and nothing in this
                // handler removes it.
                repeat = obtainMessage(1);
                delay = 1000;
                break;

            case 2:
                if(activity.udpSocket != null){
                    new Thread(new ScreenCapRequestRunnable(MainHandler.this)).start();
                    // ReceiveRunnable reads lastSendTime before sending its own request, so
                    // updating it here counts this request there too.
                    activity.lastSendTime = System.currentTimeMillis();
                }
                // Reschedules even when udpSocket is null, so the 100 ms poll keeps going until a
                // socket appears.
                repeat = obtainMessage(2);
                delay = 100;
                break;

            case 3:
                AppLog.log("should click....");
                activity.hiddenEditText.setFocusable(true);
                activity.hiddenEditText.setFocusableInTouchMode(true);
                activity.hiddenEditText.requestFocus();
                activity.hiddenEditText.requestFocusFromTouch();
                // softKeyboardShown is true when the layout shrank by more than 100 px. The keyboard is
                // shown only when that is not the case.
                if(!activity.softKeyboardShown){
                    activity.inputMethodManager.showSoftInput(
                            activity.hiddenEditText, InputMethodManager.SHOW_IMPLICIT);
                }
                return;
            case 4:
                RemoteMainActivity.rightPanelView.findViewById(R.id.btn_pen).setSelected(false);

                RemoteMainActivity.rightPanelView.findViewById(R.id.btn_pen).setAlpha(0.5f);
                RemoteMainActivity.rightPanelView.findViewById(R.id.btn_pen).setClickable(false);

                RemoteMainActivity.rightPanelView.findViewById(R.id.btn_touch).setSelected(true);

                // Mode 3 goes with touch selected. An open paint view is hidden only when pen mode
                // was on.
                RemoteMainActivity.currentMode = 3;
                if(activity.penMode) {
                    activity.paintView.setVisibility(View.GONE);
                    activity.penMode = false;
                }
                return;
            case 5:
                // Undoes case 4's lock on the pen button and sets mode 0, without changing which
                // button is selected.
                RemoteMainActivity.currentMode = 0;
                RemoteMainActivity.rightPanelView.findViewById(R.id.btn_pen).setAlpha(1.0f);
                RemoteMainActivity.rightPanelView.findViewById(R.id.btn_pen).setClickable(true);
                return;
            case 6:
                RemoteMainActivity.rightPanelView.findViewById(R.id.btn_eraser).setSelected(false);
                RemoteMainActivity.rightPanelView.findViewById(R.id.btn_pen).setSelected(true);
                return;
            default:
                return;
        }

        sendMessageDelayed(repeat, delay);
    }
}
