package com.zalletia.belnenex;

import android.content.DialogInterface;

class CancelClickListener3 implements DialogInterface.OnClickListener {
	final MainActivity activity;

	CancelClickListener3(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
