/*
 * Frame callback from the frame assembler that keeps only the newest key frame for display. It
 * copies the JPEG bytes, updates the static rate counters, empties the frame queue and offers the
 * copy, so a slow display thread skips older frames.
 */
package com.zalletia.belnenex.tvremote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class StreamListener implements FrameAssembler.FrameListener {
    final RemoteMainActivity activity;

    StreamListener(RemoteMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFrame(int streamId, ByteArrayOutputStream jpeg, boolean isKeyFrame, String flag){

        // Frames with isKeyFrame false are dropped.
        if (isKeyFrame) {
            // The queue holds this copy, and the original stream stays with the caller.
            ByteArrayOutputStream frameCopy = new ByteArrayOutputStream(jpeg.size());

            try {
                jpeg.writeTo(frameCopy);
            } catch (IOException e) {
                e.printStackTrace();
            }

            RemoteMainActivity.currentRateTime = System.currentTimeMillis();

            // The first frame also starts the rate window, so lastRateTime is not 0 after any
            // frame.
            if(RemoteMainActivity.lastRateTime == 0)
                RemoteMainActivity.lastRateTime = System.currentTimeMillis();

            // receivedBytes goes up by one per frame. lastFrameSize holds the size of the last
            // frame.
            RemoteMainActivity.receivedBytes++;
            RemoteMainActivity.lastFrameSize = frameCopy.size();

            // Clearing before offering drops any frame not yet shown.
            activity.frameQueue.clear();
            activity.frameQueue.offer(frameCopy);

            // Copies the latest request's send time as the receive time for this frame.
            activity.lastRecvTime = activity.lastSendTime;
        }
    }
}
