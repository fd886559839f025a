/*
 * Dialog button handler that asks the remote helper to prepare the chosen file, then opens
 * CopyFileActivity with the file's path in the saveFile extra.
 */
package com.zalletia.belnenex;

import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;

class CopyFileClickListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	final File file;

	CopyFileClickListener(MainActivity activity, File file) {
		this.activity = activity;
		this.file = file;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.remoteHelper.prepareFile(file);
		Intent intent = new Intent(activity, CopyFileActivity.class);
		intent.putExtra("saveFile", file.getPath());
		activity.startActivity(intent);

	}
}
