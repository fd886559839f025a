package com.zalletia.belnenex;

import android.content.DialogInterface;

import app.loader.AppLoader;

class CancelDialogListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	final AppLoader dialogHolder;

	CancelDialogListener(MainActivity activity,
			AppLoader dialogHolder) {
		this.activity = activity;
		this.dialogHolder = dialogHolder;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialogHolder.cancel();
	}
}
