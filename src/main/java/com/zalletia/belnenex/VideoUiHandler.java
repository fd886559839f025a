package com.zalletia.belnenex;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * Applies VideoStatusUpdater results to VideoPlayerActivity. what 0 carries the position, 1 the
 * volume (not shown) and 2 the duration.
 */
class VideoUiHandler extends Handler {
    final VideoPlayerActivity player;
    /** Start of a run of -1/-3 position reports; -1 while none is being timed. */
    long errorStartTime = -1;

    VideoUiHandler(VideoPlayerActivity player) {
        this.player = player;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            int position = this.player.currentPosition;
            if (position > 0) {
                this.player.seekBar.setProgress(position);
                this.player.currentTimeView.setText(this.player.formatTime(position));
                errorStartTime = -1;
            } else if (position == -2 || position == -4) {
                // Ended or stopped on the box: offer play again.
                this.player.playButton.setVisibility(View.VISIBLE);
                this.player.pauseButton.setVisibility(View.GONE);
                errorStartTime = -1;
            } else if (position == -3 || position == -1) {
                if (errorStartTime == -1) {
                    errorStartTime = System.currentTimeMillis();
                }
                // After 10 seconds of -1 or -3 reports the player closes.
                if (System.currentTimeMillis() - errorStartTime >= 10000) {
                    this.player.finish();
                }
            }
        } else if (msg.what == 2 && this.player.mediaDuration > 0) {
            this.player.seekBar.setMax(this.player.mediaDuration);
            this.player.totalTimeView.setText(this.player.formatTime(this.player.mediaDuration));
        }
    }
}
