/*
 * Dialog button handler that, for any button, tells the ImageControl to switch to the theme named
 * theme.
 */
package com.zalletia.belnenex;

import android.content.DialogInterface;

class ThemeClickListener implements DialogInterface.OnClickListener {
	final ImageControl control;

	ThemeClickListener(ImageControl control) {
		this.control = control;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		control.switchTheme("theme");
	}
}
