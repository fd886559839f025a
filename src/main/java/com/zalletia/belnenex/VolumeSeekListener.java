/*
 * Seek bar listener that sends the volume to the remote client only when the user lets go, so
 * dragging sends nothing; the progress value is passed as is.
 */
package com.zalletia.belnenex;

import android.widget.SeekBar;

class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {

	final AirMouseActivity activity;

	VolumeSeekListener(AirMouseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		activity.remoteClient.sendVolume(seekBar.getProgress());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}
}
