/*
 * Bound service that owns a FileWebServer, publishes its URL to the application object on create
 * and stops it on destroy; clients control it through the IHttpServer binder.
 */
package com.zalletia.belnenex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalletia.belnenex.server.FileWebServer;

import java.io.File;

public class WebServer extends Service {

	private ContextApp app;
	final FileWebServer fileServer = new FileWebServer(this);

	private IHttpServer.Stub serverControl = new WebServerControl(this);

	@Override
	public IBinder onBind(Intent intent) {
		return serverControl;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = (ContextApp) getApplication();
		// The root is set to the filesystem root only when the server is not already running.
		if (!fileServer.isRunning()) {
			fileServer.setRootDir(new File("/"));
		}
		app.setMessage(fileServer.getUrl());
	}

	@Override
	public void onDestroy() {
		if (fileServer.isRunning())
			fileServer.stop();
		super.onDestroy();
	}
}
