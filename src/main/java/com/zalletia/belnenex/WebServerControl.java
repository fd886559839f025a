package com.zalletia.belnenex;

import java.io.File;

class WebServerControl extends IHttpServer.Stub {
	final WebServer webServer;
	
	WebServerControl(WebServer webServer) {
		this.webServer = webServer;
	}
	@Override
	public int getCount() {
		if (webServer.fileServer.isRunning()) {
			return webServer.fileServer.getCount();
		}
		
		return 0;
	}

	@Override
	public void setPath(String string) {
		if (webServer.fileServer.isRunning()) {
			
		} else {
			webServer.fileServer.setRootDir(new File(string));
		}
	}

	@Override
	public void start() {
		if (webServer.fileServer.isRunning()) {			
			webServer.fileServer.stop();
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
