package com.zalletia.belnenex;

import android.content.DialogInterface;

import permissions.dispatcher.PermissionRequest;

class CancelDialogListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	final PermissionRequest dialogHolder;

	CancelDialogListener(MainActivity activity,
			PermissionRequest dialogHolder) {
		this.activity = activity;
		this.dialogHolder = dialogHolder;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialogHolder.cancel();
	}
}
