/*
 * Runs as a started service around the socket held by ContextApp. onStart takes the application
 * object, sets stopped to false, starts a HeartBeatTask thread and schedules message 0 on a
 * ReconnectHandler three seconds later. queryFeatures asks for server features and stores the
 * reply, while sendAuth and sendHeartBeat write fixed requests. onStart must run before any of
 * these, because app is null until then.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;
import java.net.Socket;

@SuppressLint("HandlerLeak")
public class HeartBeatServer extends Service {

	boolean stopped = true;
	int missedBeats = 0;
	ContextApp app;
	private Handler handler = new ReconnectHandler(this);

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	final void queryFeatures() {
		if (app.getSocket() != null) {
			// Makes up to three tries. A timeout, a closed stream (where read returns -1 and the
			// String constructor throws) or a reply without the prefix moves on to the next try.
			for (int i = 0; i < 3; i++) {
				try {
					// The 800 ms timeout stays set on the shared socket for every later read from
					// it.
					app.getSocket().setSoTimeout(800);
					String tmp = "getFeatures\r\n";
					if (Build.MODEL != null)
						tmp += Build.MODEL;
					else
						tmp += "BelneNexClient";
					tmp += "\r\n\r\n";
					app.getSocket().getOutputStream().write(tmp.getBytes());
					app.getSocket().getOutputStream().flush();
					byte[] buf = new byte[1024];
					int length = app.getSocket().getInputStream().read(buf);
					tmp = new String(buf, 0, length);
					if (tmp.startsWith("server_features:")) {
						// Only the text after the prefix is stored; for example,
						// "server_features:abc\r\n" stores "abc\r\n".
						tmp = tmp.replace("server_features:", "");
						app.setMessage(tmp);
						break;
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sends "auth", then the storage path with the port and token, for example port 8888 and
	 * token "onelong" give "<path> 8888 onelong". The stream is not flushed here.
	 */
	final void sendAuth(int port, String token) {
		Socket socket = app.getSocket();
		if (socket != null) {
			try {
				String tmp = "auth\r\n";
				String mountpoint = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				mountpoint += " " + port;
				mountpoint += " " + token;
				mountpoint += "\r\n\r\n";
				tmp += mountpoint;
				socket.getOutputStream().write(tmp.getBytes());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	final void sendHeartBeat(Socket socket) throws IOException {
		String tmp = "HeartBeat\r\n" + "live" + "\r\n\r\n";
		socket.getOutputStream().write(tmp.getBytes());
		socket.getOutputStream().flush();
		// A write that succeeds resets the miss counter; a failing write throws before this line
		// is reached.
		missedBeats = 0;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		app = (ContextApp) getApplication();
		stopped = false;
		new Thread(new HeartBeatTask(this)).start();
		handler.sendEmptyMessageDelayed(0, 3000L);
	}
}
