package com.zalletia.belnenex;

import android.widget.SeekBar;

class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final VideoPlayerActivity player;

    SeekBarListener(VideoPlayerActivity player) {
        this.player = player;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        this.player.seekTo(seekBar.getProgress());
        // Position polling resumes only after the seek is sent.
        this.player.pollPosition = true;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Pauses position polling so VideoStatusUpdater does not move the thumb under the finger.
        this.player.pollPosition = false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }
}
