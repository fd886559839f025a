/*
 * Dialog button handler that lets a pending runtime-permission request go ahead by calling
 * proceed, whichever button index is passed.
 */
package com.zalletia.belnenex;

import android.content.DialogInterface;

import permissions.dispatcher.PermissionRequest;

class ConfirmDialogListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	final PermissionRequest request;

	ConfirmDialogListener(MainActivity activity,
			PermissionRequest request) {
		this.activity = activity;
		this.request = request;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		request.proceed();
	}
}
