/*
 * Shows the about screen with the app's version name. onCreate inflates the layout, reads the
 * version from the package manager and attaches an AboutCloseListener built from this activity to
 * both the back button and the surrounding layout.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jcast.client.R;

public class AboutActivity extends Activity {
	private LinearLayout aboutLayout;
	private ImageButton aboutBackButton;
	private Context appContext;
	private TextView versionText;

	/**
	 * Returns the app version name.
	 *
	 * @param context the application context
	 * @return the version name, or empty string if unavailable
	 */
	private String getVersionName(Context context) {
		// Flag 0 asks only for basic package info; if the lookup of this app's own package fails,
		// the version text view shows an empty string.
		try {
			return context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0)
					.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		appContext = getApplicationContext();

		versionText = (TextView) findViewById(R.id.tv_version);
		versionText.setText(getVersionName(appContext));

		aboutBackButton = (ImageButton) findViewById(R.id.about_back);
		aboutBackButton.setOnClickListener(new AboutCloseListener(this));
		aboutLayout = (LinearLayout) findViewById(R.id.ll_aboutback);
		aboutLayout.setOnClickListener(new AboutCloseListener(this));
	}

}
