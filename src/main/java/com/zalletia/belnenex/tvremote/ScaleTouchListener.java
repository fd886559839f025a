/*
 * Maps touches on the mirror view onto the frame when it is drawn letterboxed. It tells the
 * controller the frame's on-screen size and moves the event up by the top padding. Nothing changes
 * without a decoded bitmap of positive size, or when the view stretches with FIT_XY.
 */
package com.zalletia.belnenex.tvremote;

import android.view.MotionEvent;
import android.widget.ImageView;

class ScaleTouchListener implements RemoteTouchListener.MotionListener {

    ScaleTouchListener(RemoteMainActivity activity){
        this.activity = activity;
    }
    final RemoteMainActivity activity;

    @Override
    public void onMotion(MotionEvent event) {
        if (activity.screenBitmap == null
                || activity.screenBitmap.getWidth() <= 0
                || activity.screenBitmap.getHeight() <= 0
                || activity.touchPadMouseView.getScaleType() == ImageView.ScaleType.FIT_XY)
            return;
        int dstWidth = activity.touchPadMouseView.getWidth();
        int dstHeight = activity.touchPadMouseView.getHeight();
        // The frame fills the view width, so its shown height keeps the bitmap's aspect ratio. For
        // example, a 1920x1080 frame in a 1080x1920 view gives 1080*1080/1920 = 607 px and padding
        // (1920-607)/2 = 656. Multiplying before dividing keeps the integer precision.
        int realHeight = activity.screenBitmap.getHeight() * dstWidth / activity.screenBitmap.getWidth();
        int heightPadding = (dstHeight - realHeight) / 2;
        RemoteMainActivity.controller.setViewport(1.0f, 1.0f, dstWidth, realHeight);
        // Shifts every pointer up by the top padding so y=0 is the frame's top edge.
        event.offsetLocation(0, -heightPadding);
    }
}
