/*
 * Binder stub that exposes WebServer's fileServer: the port is reported only while it runs and is
 * 0 otherwise. A root directory change is ignored while it runs, and start does nothing if it is
 * already running.
 */
package com.zalletia.belnenex;

import java.io.File;

class WebServerControl extends IHttpServer.Stub {
	final WebServer webServer;
	
	WebServerControl(WebServer webServer) {
		this.webServer = webServer;
	}
	@Override
	public int getPort() {
		if (webServer.fileServer.isRunning()) {
			return webServer.fileServer.getPort();
		}
		
		return 0;
	}

	@Override
	public void setPath(String path) {
		if (webServer.fileServer.isRunning()) {
			
		} else {
			webServer.fileServer.setRootDir(new File(path));
		}
	}

	@Override
	public void start() {
		if (!webServer.fileServer.isRunning()) {			
			webServer.fileServer.start();
		}
	}

	@Override
	public boolean isRunning() {
		if (webServer.fileServer.isRunning()) {			
			return true;
		}
		
		return false;
	}

}
