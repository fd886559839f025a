/*
 * Main-thread handler that switches MainActivity between its grid and list views according to the
 * message's mode code and hands displayedFiles to the matching adapter.
 */
package com.zalletia.belnenex;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class GridUpdateHandler extends Handler{
	final  MainActivity activity;
	GridUpdateHandler(MainActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		// Any displayed file marks permissions as granted; this handler only sets the flag and
		// never clears it.
		if(activity.displayedFiles.size()>=1)
			activity.permissionsGranted = true;  
		switch (msg.what) {
		// Images use two grid columns and folders three; both cases show the grid and hide the
		// list.
		case MainActivity.modeImage:
			activity.gridView.setNumColumns(2);
			activity.gridView.setVisibility(View.VISIBLE);
			activity.fileListView.setVisibility(View.GONE);
			activity.gridAdapter.setItems(activity.displayedFiles);
			break;
		case MainActivity.modeFolder:
			activity.gridView.setNumColumns(3);
			activity.gridView.setVisibility(View.VISIBLE);
			activity.fileListView.setVisibility(View.GONE);
			activity.gridAdapter.setItems(activity.displayedFiles);
			break;
		// These modes share the list view; a code not listed here changes nothing.
		case MainActivity.modeDirectory:
		case MainActivity.modeAudio:
		case MainActivity.modeVideo:
		case MainActivity.modeDocument:
		case MainActivity.modeApk:
			activity.gridView.setVisibility(View.GONE);
			activity.fileListView.setVisibility(View.VISIBLE);
			activity.fileListAdapter.setFiles(activity.displayedFiles);
		}
	}
}
