/*
 * Seek bar listener that turns slider progress into the shared static air-mouse factor, shows it
 * in the tip text and saves it through the activity; touch start and stop do nothing.
 */
package com.zalletia.belnenex;

import android.widget.SeekBar;

import com.jcast.client.R;

class AirMouseFactorListener implements SeekBar.OnSeekBarChangeListener {

	final AirMouseActivity activity;

	AirMouseFactorListener(AirMouseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress is divided by 100, so 50 gives a factor of 0.5, while the tip shows twice that
		// value, 1.00.
		AirMouseActivity.mouseFactor = progress * 1.0f / 100;

		activity.tipText.setText(String.format("%s%.2f",
				activity.getString(R.string.tip_airmouse_factor_msg_fromat),
				AirMouseActivity.mouseFactor*2));
		activity.saveAccelerometerDelta(AirMouseActivity.mouseFactor);
	}
}
