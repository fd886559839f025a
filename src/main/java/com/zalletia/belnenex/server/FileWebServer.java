package com.zalletia.belnenex.server;

import android.content.Context;

import java.io.File;

public class FileWebServer {
	public FileWebServer(Context context) {
	}

	public boolean isRunning() {
		return false;
	}

	public void setRootDir(File dir) {
	}

	public String getUrl() {
		return null;
	}

	public void stop() {
	}

	public int getCount() {
		return 0;
	}
}
