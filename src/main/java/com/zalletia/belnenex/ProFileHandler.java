/*
 * Updates ProFileActivity's file and tools views on the handler's thread according to the message
 * code. Codes 1 and 4 to 6 show the file list, 2 and 3 show a two- or three-column grid, and 7 and
 * 10 show the tools grid. Codes 8, 9 and 11 track loading of the app list, retry through
 * requestAppList and report failure.
 */
package com.zalletia.belnenex;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import common.ui.toast.ToastUtil;

import com.jcast.client.R;

class ProFileHandler extends Handler {
    final ProFileActivity activity;

    ProFileHandler(ProFileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Any message that arrives while at least one item is loaded sets permissionsGranted; this
        // handler never clears it.
        if (this.activity.currentItems.size() >= 1) {
            this.activity.permissionsGranted = true;
        }
        switch (msg.what) {
            // Every view-switching case hides the other views, so only one of list, grid and tools
            // stays visible.
            case 1:
            case 4:
            case 5:
            case 6:
                this.activity.fileGrid.setVisibility(View.GONE);
                this.activity.fileList.setVisibility(View.VISIBLE);
                this.activity.fileListAdapter.setFiles(this.activity.currentItems);
                this.activity.toolsGrid.setVisibility(View.GONE);
                break;
            case 2:
                this.activity.fileGrid.setNumColumns(2);
                this.activity.fileGrid.setVisibility(View.VISIBLE);
                this.activity.fileList.setVisibility(View.GONE);
                this.activity.toolsGrid.setVisibility(View.GONE);
                this.activity.fileGridAdapter.setItems(this.activity.currentItems);
                break;
            case 3:
                this.activity.fileGrid.setNumColumns(3);
                this.activity.fileGrid.setVisibility(View.VISIBLE);
                this.activity.fileList.setVisibility(View.GONE);
                this.activity.toolsGrid.setVisibility(View.GONE);
                this.activity.fileGridAdapter.setItems(this.activity.currentItems);
                break;
            case 7:
                this.activity.fileGrid.setVisibility(View.GONE);
                this.activity.fileList.setVisibility(View.GONE);
                this.activity.toolsGrid.setVisibility(View.VISIBLE);
                break;
            case 8:
                // Resetting retryCount gives a later load its full set of retries.
                this.activity.appsLoaded = true;
                this.activity.loadingBar.setVisibility(View.GONE);
                this.activity.retryCount = 0;
                this.activity.toolsAdapter.notifyDataSetChanged();
                break;
            // A failed app-list load is retried until the sixth failure. Counts 1 to 5 call
            // requestAppList again. The sixth failure sets appsLoadFailed and, when the tools view
            // is shown, queues code 11 to report the error.
            case 9:
                this.activity.retryCount = this.activity.retryCount + 1;
                if (this.activity.retryCount > 5) {
                    if (this.activity.toolsShown) {
                        sendEmptyMessage(11);
                    }
                    this.activity.appsLoadFailed = true;
                    break;
                }
                this.activity.requestAppList();
                break;
            case 10:
                this.activity.toolsAdapter.notifyDataSetInvalidated();
                this.activity.fileList.setVisibility(View.GONE);
                this.activity.fileGrid.setVisibility(View.GONE);
                this.activity.toolsGrid.setVisibility(View.VISIBLE);
                this.activity.toolsGrid.setAdapter(this.activity.toolsAdapter);
                break;
            case 11:
                // Skips the toast when the activity is already finishing.
                if (!this.activity.isFinishing()) {
                    this.activity.loadingBar.setVisibility(View.GONE);
                    ToastUtil.makeShortText(this.activity, this.activity.getText(R.string.apps_load_error)).show();
                    break;
                }
                break;
            default:
                break;
        }
    }
}
