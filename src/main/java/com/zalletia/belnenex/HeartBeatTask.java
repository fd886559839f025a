/*
 * Runnable that, when run, asks the given HeartBeatServer to query features.
 */
package com.zalletia.belnenex;

class HeartBeatTask implements Runnable {
	final HeartBeatServer server;

	HeartBeatTask(HeartBeatServer heartbeatserver) {
		server = heartbeatserver;
	}

	public void run() {
		server.queryFeatures();
	}
}
