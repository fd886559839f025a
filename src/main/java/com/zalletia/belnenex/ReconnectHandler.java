/*
 * Runs the heartbeat loop on the handler's thread for a HeartBeatServer service. Each message
 * sends a heartbeat over the application's socket. On a SocketException while the service is
 * running, it closes the old socket, opens a new one and sends the auth message again. missedBeats
 * counts consecutive failed reconnects, and it is reset on success. When the limit is passed, the
 * service stops itself and sends the user back to FindDeviceActivity.
 */
package com.zalletia.belnenex;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.jcast.client.R;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Sends a heartbeat on message 0 and reposts itself every 3000 ms while server.stopped is false.
 */
class ReconnectHandler extends Handler {
	final HeartBeatServer server;

	ReconnectHandler(HeartBeatServer heartbeatserver) {
		super();
		server = heartbeatserver;
	}

	/**
	 * A missing app or socket skips the heartbeat but still reposts below, so the loop keeps
	 * polling until a socket appears.
	 */
	public void handleMessage(Message message) {
		if (server.app != null) {
			Socket socket = server.app.getSocket();
			if (socket != null) {
				try {
					server.sendHeartBeat(socket);
				} catch (Exception e) {
					e.printStackTrace();
					// Only socket errors trigger a reconnect; other exceptions are printed and the
					// next beat is tried normally.
					if (((e instanceof SocketException))
							&& (!server.stopped)) {
						if (server.app.getSocket() != null) {
							try {
								server.app.getSocket().getInputStream().close();
								server.app.getSocket().getOutputStream().close();
								server.app.getSocket().close();
							} catch (Exception closeException) {
								closeException.printStackTrace();
							}
						}
						Socket newSocket = new Socket();
						try {
				    		// Connect waits at most 3000 ms; the 500 ms read timeout then bounds
				    		// each blocking read on the new socket.
				    		newSocket.connect(new InetSocketAddress(InetAddress.getByName(server.app.getServerIp()), server.app.getServerPort()), 3000);
							newSocket.setSoTimeout(500);
							// The new socket is attached to the app before sendAuth runs, and
							// missedBeats is reset only after both succeed.
							server.app.attachSocket(newSocket);
							server.sendAuth(server.app.getPort(), "onelong");
							Log.i("com.zalletia.belnenex", "reconnected");
							server.missedBeats = 0;
						} catch (Exception exception) {
							exception.printStackTrace();
							server.missedBeats++;
							// After the third failed reconnect, the user is sent back to device
							// discovery. Setting stopped to true ends the repost loop below.
							if (server.missedBeats > 2) {
								Toast.makeText(server.getApplicationContext(),server.getApplicationContext().getString(R.string.disconnect_server),
										Toast.LENGTH_SHORT).show();
								Intent intent = new Intent(
										server,
										FindDeviceActivity.class);
								// NEW_TASK is needed because the activity is started from a
								// service context; CLEAR_TOP drops the activities above an
								// existing FindDeviceActivity.
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("isReconnect", true);
								server.startActivity(intent);
								server.stopped = true;
								server.stopSelf();
								// Clears any already queued beat, and stopped is already true, so
								// no further beats run.
								removeMessages(0);
							}
						}
					}
				}
			}
		}
		if (!server.stopped){
			sendEmptyMessageDelayed(0, 3000);
		}
	}
}
