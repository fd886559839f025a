package com.zalletia.escreen.client;

import android.os.Handler;
import android.os.Looper;

import com.belnenex.mirror.MirrorStatusCallback;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.escreen.net.ExitListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A screen-cast session on the app's command socket (ContextApp.getSocket(), never closed here).
 * Commands are written in order on a background thread. While the session is open, bytes the box
 * sends are read (only when some are waiting); `ScreenCap\r\nfinish\r\n\r\n` from the box ends it.
 * A camera screen hears of that end through onExit(); the mirror service gets status codes:
 * 0 started, 1 ended by the box, -1 the start command could not be written.
 */
public class ScreenCapClient {
	public static final String START = "ScreenCap\r\nstart\r\n\r\n";
	public static final String FINISH = "ScreenCap\r\nfinish\r\n\r\n";
	public static final int STATUS_STARTED = 0;
	public static final int STATUS_ENDED = 1;
	public static final int STATUS_FAILED = -1;

	private final ContextApp app;
	private final ExitListener exitListener;
	private final MirrorStatusCallback statusCallback;
	private final ExecutorService writer = Executors.newSingleThreadExecutor();
	private volatile boolean active = true;

	public ScreenCapClient(ExitListener listener, ContextApp app) {
		this(app, listener, null);
	}

	public ScreenCapClient(ContextApp app, MirrorStatusCallback callback) {
		this(app, null, callback);
	}

	private ScreenCapClient(ContextApp app, ExitListener listener, MirrorStatusCallback callback) {
		this.app = app;
		this.exitListener = listener;
		this.statusCallback = callback;
		Thread watcher = new Thread(this::watch, "ScreenCapClient");
		watcher.setDaemon(true);
		watcher.start();
	}

	/** Queues bytes for the command socket; a failed write is only logged. */
	public void send(final byte[] bytes) {
		try {
			writer.execute(() -> write(bytes));
		} catch (Exception e) {
			// closed already
		}
	}

	/** Sends the start command and reports 0, or -1 when it cannot be written. */
	public void start() {
		try {
			writer.execute(() -> {
				boolean ok = write(START.getBytes());
				if (active && statusCallback != null) {
					statusCallback.onStatusCode(ok ? STATUS_STARTED : STATUS_FAILED);
				}
			});
		} catch (Exception e) {
			// closed already
		}
	}

	/** True until close() or the box's finish. */
	public boolean isActive() {
		return active;
	}

	/** Ends the session; commands already queued are still written. */
	public void close() {
		active = false;
		writer.shutdown();
	}

	private boolean write(byte[] bytes) {
		Socket socket = app.getSocket();
		if (socket == null) {
			return false;
		}
		try {
			socket.getOutputStream().write(bytes);
			socket.getOutputStream().flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void watch() {
		byte[] buf = new byte[1024];
		while (active) {
			try {
				Thread.sleep(200);
				Socket socket = app.getSocket();
				if (socket == null || socket.isClosed()) {
					continue;
				}
				InputStream in = socket.getInputStream();
				if (in.available() <= 0) {
					continue;
				}
				int len = in.read(buf, 0, Math.min(buf.length, in.available()));
				if (len > 0 && new String(buf, 0, len).contains(FINISH) && active) {
					active = false;
					ended();
				}
			} catch (InterruptedException e) {
				return;
			} catch (IOException e) {
				// the socket may be replaced by a reconnect; look again next round
			}
		}
	}

	private void ended() {
		if (statusCallback != null) {
			statusCallback.onStatusCode(STATUS_ENDED);
		}
		if (exitListener != null) {
			new Handler(Looper.getMainLooper()).post(exitListener::onExit);
		}
	}
}
