/*
 * Background thread that asks the remote side for its screen size over the shared socket, then
 * stores width and height on AirMouseActivity and recenters the cursor. It sends GETFBINFO, reads
 * one reply of up to 64 bytes and expects width and height on the first two CRLF-separated lines.
 */
package com.zalletia.belnenex;

import java.io.IOException;
import java.net.Socket;

class FbInfoThread extends Thread {
	final AirMouseActivity activity;

	FbInfoThread(AirMouseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			Socket socket = activity.contextApp.getSocket();
			if (socket == null)
				return;
			socket.getOutputStream().write(
					("GETFBINFO\r\n1\r\n\r\n").getBytes());
			socket.getOutputStream().flush();

			byte[] buf = new byte[64];

			int size = socket.getInputStream().read(buf);
			if (size <= 0)
				return;
			String str = new String(buf);
			String[] sizes = str.split("\r\n");
			try {
				// A non-numeric first line skips the update; a missing second line throws and is
				// only printed.
				if(activity.isNumeric(sizes[0])){
					activity.screenWidth = Integer
							.parseInt(sizes[0]);
					activity.screenHeight = Integer
							.parseInt(sizes[1]);
					activity.centerCursor();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
