package com.zalletia.belnenex;

import android.content.DialogInterface;

import app.loader.AppLoader;

class ConfirmDialogListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	final AppLoader dialogHolder;

	ConfirmDialogListener(MainActivity activity,
			AppLoader dialogHolder) {
		this.activity = activity;
		this.dialogHolder = dialogHolder;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialogHolder.confirm();
	}
}
