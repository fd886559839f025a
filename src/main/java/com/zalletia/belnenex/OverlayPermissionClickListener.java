/*
 * Click handler that dismisses its dialog and opens the system screen where this package can be
 * allowed to draw over other apps.
 */
package com.zalletia.belnenex;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

class OverlayPermissionClickListener implements View.OnClickListener {
	final MainActivity activity;
	final AlertDialog dialog;

	OverlayPermissionClickListener(MainActivity activity,
			AlertDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		try {
			dialog.dismiss();
			// The package: URI points the settings screen at this app directly; any failure, such
			// as no activity handling the intent, is only printed.
			Intent intent = new Intent(
					Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri
							.parse("package:" + activity.getPackageName()));
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
