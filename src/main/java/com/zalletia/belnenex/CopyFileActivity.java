/*
 * Shows the progress of a copy that the host is running. onCreate checks the target path and
 * starts a background thread that polls the shared host socket every half second. Each reply
 * updates the progress field and is turned into numbered messages for CopyFileHandler. A status
 * that repeats on three polls in a row ends the screen. The finished flag, set in finish(), is the
 * only stop signal the thread checks.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jcast.client.R;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;

public class CopyFileActivity extends Activity {
	ProgressBar progressBar;
	TextView fileNameView, progressTextView;
	private ContextApp app;
	private String copyResponse;
	private boolean isFile, finished;
	int progress;
	String fileName;
	public Handler handler = new CopyFileHandler(this);


	/**
	 * request CopyStatus from host
	 */
	private String requestCopyStatus() throws IOException {
		// Returns the text of a single read of up to 1024 bytes, or null when the application
		// holds no socket.
		String status = null;
		if (app.getSocket() != null) {
			app.getSocket()
					.getOutputStream()
					.write(("CopyControl\r\n" + "copypos \r\n\r\n")
							.getBytes());
			app.getSocket().getOutputStream().flush();
			byte[] buf = new byte[1024];
			int len = app.getSocket().getInputStream().read(buf);
			status = new String(buf, 0, len);
		}
		return status;
	}

	@Override
	public void finish() {
		// This is set before super.finish() so the polling thread leaves its loop at its next
		// check. That holds whether the user, onCreate or the thread itself calls finish.
		finished = true;
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.copy);
		app = (ContextApp) getApplication();
		fileNameView = (TextView) findViewById(R.id.textview);
		progressTextView = (TextView) findViewById(R.id.textpro);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		progressBar.setMax(100);
		// The intent must carry a saveFile path, because new File(null) throws.
		File saveFile = new File(getIntent().getStringExtra("saveFile"));
		fileName=saveFile.getName();
		if (saveFile.exists()) {
			fileNameView.setText(fileName);
		} else {
			// Execution goes on after finish(). The thread below still starts, but it finds
			// finished already true and exits after its first sleep.
			finish();
		}
		isFile=!saveFile.isDirectory();
		new Thread(new CopyProgressRunnable()).start();
	}

	private class CopyProgressRunnable implements Runnable {

		@Override
		public void run() {
			try {
				// Gives the host a second before the first poll.
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
			}
			int temp = 0;
			int errorCount = 0;
			int noSpaceCount = 0;
			int doneCount = 0;
			while (!finished) {
				// A poll that times out is retried. Any other failure (the host closed the socket,
				// a missing reply field or a non-numeric progress value) ends the screen with an error.
				try {
					Thread.sleep(500);
					copyResponse = requestCopyStatus();
					// A reply without the marker is ignored, and the loop polls again.
					if (copyResponse
							.contains("getCopyProgress")) {
						// Text before the marker is dropped, so the split indexes count from it.
						// For example, "getCopyProgress\r\nclip.mp4\r\n42\r\nT" gives name
						// clip.mp4, progress 42 and status T.
						copyResponse = copyResponse
								.substring(
										copyResponse
												.indexOf("getCopyProgress"),
										copyResponse.length());
						String[] info = copyResponse.split("\r\n");
						progress = Integer.valueOf(info[2]);
						//Progress
						if (isFile) {//单文件复制只处理进度
							// temp starts at 0, so a progress of 0 sends nothing and any positive
							// progress sends message 1.
							if (temp >= progress) {
								temp = progress;
							} else {
								handler.sendEmptyMessage(1);
							}
						} else {//多文件复制需要同时处理和文件名的对比
							String itemName=info[1];
							// When the host reports a different item name, fileName follows it and
							// message 2 is sent instead of message 1.
							if (!fileName.equals(itemName)) {
								if(!fileName.equals(itemName)&&!fileName.equals("")){
									fileName = info[1];
									if (temp >= progress) {
										temp = progress;
									} else {
										handler.sendEmptyMessage(2);
									}
								}
							} else {
								if (temp >= progress) {
									temp = progress;
								} else {
									handler.sendEmptyMessage(1);
								}
							}
						}
						// A status must appear on three polls in a row before it is acted on. The
						// count goes 0, 1, 2, and the third "E" sends message 4 and finishes. "SD"
						// works the same way with message 5, and "T" with message 3. Any other
						// status resets the count.
						if (info[3].equals("E")) {
							if (errorCount >= 2) {
								handler.sendEmptyMessage(4);
								finish();
							}
							errorCount++;
						} else {
							errorCount = 0;
						}
						//SD
						if (info[3].equals("SD")) {
							if (noSpaceCount >= 2) {
								handler.sendEmptyMessage(5);
								finish();
							}
							noSpaceCount++;
						} else {
							noSpaceCount = 0;
						}
						if (info[3].equals("T")) {
							if (doneCount >= 2) {
								handler.sendEmptyMessage(3);
								finish();
							}
							doneCount++;
						} else {
							doneCount = 0;
						}
					}
				} catch (SocketTimeoutException e) {
				} catch (Exception e) {
					handler.sendEmptyMessage(4);
					finish();
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The toast only informs the user; the key still goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Toast.makeText(CopyFileActivity.this,
					getString(R.string.interrupt), Toast.LENGTH_SHORT).show();
		}
		return super.onKeyDown(keyCode, event);
	}
}
