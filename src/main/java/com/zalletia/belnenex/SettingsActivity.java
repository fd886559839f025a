/*
 * A settings screen with rows for Wi-Fi setup and about, and a back control. The Wi-Fi row is
 * hidden as soon as it is created. Each child screen is started for a result, and an OK or
 * first-user result closes this screen with that same result and data.
 */
package com.zalletia.belnenex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.jcast.client.R;

/**
 *
 *app设置中心
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener{
	private LinearLayout wifiLayout, aboutLayout, backLayout;
	private ImageButton backButton;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both child screens use request code 11. The Wi-Fi screen's result (RESULT_OK with the
		// box's extras, or 1 to find the box again) is handed on to MainActivity.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK || resultCode == RESULT_FIRST_USER) {
			setResult(resultCode, data);
			finish();
		}
	}	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settings_wifi:
			Intent intent = new Intent(this, AutoConnectWifiActivity.class);
			this.startActivityForResult(intent, 11);
			break;
		case R.id.settings_about:
			Intent i = new Intent(this, AboutActivity.class);
			startActivityForResult(i, 11);
			break;
		case R.id.settings_back:
		// The back icon and the row around it both close the screen without calling setResult.
		case R.id.ll_settingsback:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		wifiLayout = (LinearLayout) findViewById(R.id.settings_wifi);
		wifiLayout.setOnClickListener(this);
		// The row is hidden right after its listener is set, so the Wi-Fi branch of onClick cannot
		// be reached by touch while the row stays GONE.
		wifiLayout.setVisibility(View.GONE);
		aboutLayout = (LinearLayout) findViewById(R.id.settings_about);
		aboutLayout.setOnClickListener(this);
		backLayout = (LinearLayout) findViewById(R.id.ll_settingsback);
		backLayout.setOnClickListener(this);
		backButton = (ImageButton) findViewById(R.id.settings_back);
		backButton.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
	}
	
}
