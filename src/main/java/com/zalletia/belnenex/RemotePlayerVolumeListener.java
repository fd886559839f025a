/*
 * Sends RemotePlayer's volume only when the user releases the volume bar, so each drag sends one
 * setVolume call. RemotePlayerHandler leaves the bar alone while it is pressed.
 */
package com.zalletia.belnenex;

import android.widget.SeekBar;

class RemotePlayerVolumeListener implements SeekBar.OnSeekBarChangeListener {
    final RemotePlayer player;

    RemotePlayerVolumeListener(RemotePlayer player) {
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
