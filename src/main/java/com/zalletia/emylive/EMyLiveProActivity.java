package com.zalletia.emylive;

import android.os.Environment;
import android.view.View;

import com.belnenex.util.ClickGuard;
import com.jcast.client.R;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.ProFileActivity;

import java.io.IOException;
import java.net.Socket;
import java.util.List;

/**
 * Camera live for a pro (or Windows) box: EMyLiveActivity9 with a focus-done flag, its own
 * permission request codes (2 and 3), and after a snapshot the auth header again, so the box can
 * fetch the picture from the phone's web server.
 */
public class EMyLiveProActivity extends EMyLiveActivity9 {
	volatile boolean autoFocused;
	final Settings settings = new Settings();

	/** The phone's web server port, sent in the auth header. */
	class Settings {
		int getWebServerPort() {
			return ((ContextApp) getApplication()).getPort();
		}
	}

	public EMyLiveProActivity() {
		handler = new EMyLiveProActivityMessageHandler(this);
		focusCallback = new EMyLiveProActivityFocusCallback(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.speaker && v.getId() != R.id.image_save) {
			super.onClick(v);
			return;
		}
		if (ClickGuard.isFastClick()) {
			return;
		}
		if (v.getId() == R.id.speaker) {
			EMyLiveProActivityPermissions.ensureAudioThenRun(this, !voiceOn);
		} else {
			EMyLiveProActivityPermissions.ensureStorageThenRun(this);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EMyLiveProActivityPermissions.onPermissionResult(this, requestCode, grantResults);
	}

	/** The auth header MainActivity sends on connecting: storage root, web server port, token. */
	void sendAuthCommand(int port, String token) {
		Socket socket = ((ContextApp) getApplication()).getSocket();
		if (socket == null)
			return;
		try {
			String cmd = "auth\r\n" + Environment.getExternalStorageDirectory().getAbsolutePath() + " " + port + " " + token + "\r\n\r\n";
			socket.getOutputStream().write(cmd.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Opens pictures on the box, in the form ProFileActivity sends. */
	void sendOpenImages(String path, List<String> names, int currentPos) {
		ProFileActivity.sendOpenImages(((ContextApp) getApplication()).getSocket(), path, names, currentPos);
	}
}
