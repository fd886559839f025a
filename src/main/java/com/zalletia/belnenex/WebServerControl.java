package com.zalletia.belnenex;

import java.io.File;

class WebServerControl extends IHttpServer.Stub {
	final WebServer webServer;
	
	WebServerControl(WebServer webServer) {
		this.webServer = webServer;
	}
	@Override
	public int getCount() {
		if (webServer.webServer.isRunning()) {
			return webServer.webServer.getCount();
		}
		
		return 0;
	}

	@Override
	public void setPath(String string) {
		if (webServer.webServer.isRunning()) {
			
		} else {
			webServer.webServer.setRootDir(new File(string));
		}
	}

	@Override
	public void start() {
		if (!webServer.webServer.isRunning()) {			
			webServer.webServer.start();
		}
	}

	@Override
	public boolean isRunning() {
		if (webServer.webServer.isRunning()) {			
			return true;
		}
		
		return false;
	}

}
