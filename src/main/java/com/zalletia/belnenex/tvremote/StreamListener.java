package com.zalletia.belnenex.tvremote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Receives assembled JPEG frames and hands the newest one to the display thread.
 */
class StreamListener implements FrameAssembler.FrameListener {
    final RemoteMainActivity activity;

    StreamListener(RemoteMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFrame(int peerId, ByteArrayOutputStream jpeg, boolean orientation, String ip){

        // Frames with orientation false are dropped.
        if (orientation) {
            // The queued copy is independent of the stream passed in.
            ByteArrayOutputStream jpeg2 = new ByteArrayOutputStream(jpeg.size());

            try {
                jpeg.writeTo(jpeg2);
            } catch (IOException e) {
                e.printStackTrace();
            }

            RemoteMainActivity.currentRateTime = System.currentTimeMillis();

            if(RemoteMainActivity.lastRateTime == 0)
                RemoteMainActivity.lastRateTime = System.currentTimeMillis();

            // receivedBytes goes up by one per frame. unusedCount holds the size of the last
            // frame.
            RemoteMainActivity.receivedBytes++;
            RemoteMainActivity.unusedCount = jpeg2.size();

            // Clearing before offering keeps only the newest frame, so the display skips stale
            // frames instead of falling behind.
            activity.frameQueue.clear();
            activity.frameQueue.offer(jpeg2);

            activity.lastRecvTime = activity.lastSendTime;
        }
    }
}
