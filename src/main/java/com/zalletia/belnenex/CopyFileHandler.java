/*
 * Main-thread handler that turns codes posted by CopyFileActivity into UI updates: 1 refreshes the
 * percentage and bar, and 2 also shows the file name. Code 3 shows a success toast naming the
 * Upload folder on external storage, 4 an error toast and 5 a space toast. It reads progress and
 * fileName from the activity when handling the message, so senders must set them before sending.
 */
package com.zalletia.belnenex;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.jcast.client.R;

class CopyFileHandler extends Handler {
	final CopyFileActivity activity;

	CopyFileHandler(CopyFileActivity activity) {
		
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			activity.progressTextView.setText(activity.progress + "%");
			activity.progressBar.setProgress(activity.progress);
			break;
		case 2:
			activity.fileNameView.setText(activity.fileName);
			activity.progressTextView.setText(activity.progress + "%");
			activity.progressBar.setProgress(activity.progress);
			break;
		case 3:
			Toast.makeText(
					activity,
					activity.fileName
							+ activity.getString(R.string.save_file)
							+ Environment.getExternalStorageDirectory().getAbsolutePath() + "/Upload",
					Toast.LENGTH_SHORT).show();
			break;
		case 4:
			Toast.makeText(
					activity,
					activity.getString(R.string.save_file)
							+ activity.fileName
							+ activity.getString(R.string.error),
					Toast.LENGTH_SHORT).show();
			break;
		case 5:
			Toast.makeText(activity, activity.fileName  +
					activity.getString(R.string.save_file) +
					activity.getString(R.string.server_space),
					Toast.LENGTH_SHORT).show();
			break;
		}
		super.handleMessage(msg);
	}

}
