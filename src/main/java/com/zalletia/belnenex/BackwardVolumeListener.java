/*
 * Sends the volume chosen on RemotePlayerBackward's volume bar only when the user releases the
 * thumb, so each drag sends one setVolume call and dragging itself sends nothing.
 */
package com.zalletia.belnenex;

import android.widget.SeekBar;

class BackwardVolumeListener implements SeekBar.OnSeekBarChangeListener {
    final RemotePlayerBackward player;

    BackwardVolumeListener(RemotePlayerBackward player) {
        this.player = player;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        this.player.setVolume(seekBar.getProgress());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }
}
