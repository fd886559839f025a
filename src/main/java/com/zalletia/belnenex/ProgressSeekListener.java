/*
 * Progress-bar listener for RemotePlayer. While dragging it only updates the current-time label.
 * On release it seeks, sends "play" and swaps the play button for the pause button.
 */
package com.zalletia.belnenex;

import android.view.View;
import android.widget.SeekBar;

class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
    final RemotePlayer player;

    ProgressSeekListener(RemotePlayer player) {
        this.player = player;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        this.player.seekTo(seekBar.getProgress());
        this.player.sendMediaControl("play");
        this.player.playButton.setVisibility(View.GONE);
        this.player.pauseButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // This also fires for programmatic setProgress calls, so the label follows polled updates
        // as well as drags.
        this.player.currentTimeText.setText(this.player.formatTime(progress));
    }
}
