/*
 * Passes each motion event from the remote touch listener to the activity's paint view so drawing
 * follows the touch. When there is no paint view, the event is dropped.
 */
package com.zalletia.belnenex.tvremote;

import android.view.MotionEvent;

class PaintTouchListener implements RemoteTouchListener.MotionListener {
    final RemoteMainActivity activity;

    PaintTouchListener(RemoteMainActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onMotion(MotionEvent event) {
        if (activity.paintView != null) {
            activity.paintView.onTouchEvent(event);
        }
    }
}
