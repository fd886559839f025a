/*
 * Display-thread loop that turns queued JPEG frames into the activity's bitmap and then posts
 * message 0 to the UI handler to show it. It runs at urgent-display priority and blocks on take
 * while the queue is empty.
 */
package com.zalletia.belnenex.tvremote;

import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;

class FrameDisplayRunnable implements Runnable {
    final RemoteMainActivity activity;

    FrameDisplayRunnable(RemoteMainActivity activity) {
        this.activity = activity;
    }

    public void run() {
        byte[] jpgData;
        android.os.Process.setThreadPriority(android.os.Process.myTid(),
                android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        while (true) {
            // stopThreads is checked only between frames, so a thread blocked in take leaves only
            // after another frame arrives or it is interrupted.
            if (activity.stopThreads)
                return;
            try {

                if (activity.frameQueue.size() > 1)
                    Log.d("displayThread", "mBitmapDataQueue.size() > 1, remove 1 jpg");

                jpgData = activity.frameQueue.take().toByteArray();
                activity.screenBitmap = BitmapFactory.decodeByteArray(jpgData, 0,
                        jpgData.length);
                activity.uiHandler.sendEmptyMessage(0);

            } catch (Exception e) {
                // do nothing
            }
        }
    }
}
