package com.zalletia.belnenex;

import android.os.Handler;
import android.os.Message;

import common.ui.toast.ToastUtil;

import com.jcast.client.R;

class ProFileHandler extends Handler {
    final ProFileActivity activity;

    ProFileHandler(ProFileActivity this$0) {
        this.activity = this$0;
    }

    @Override
    public void handleMessage(Message msg) {
        if (this.activity.currentItems.size() >= 1) {
            this.activity.connected = true;
        }
        switch (msg.what) {
            case 1:
            case 4:
            case 5:
            case 6:
                this.activity.fileGrid.setVisibility(8);
                this.activity.fileList.setVisibility(0);
                this.activity.fileListAdapter.setFiles(this.activity.currentItems);
                this.activity.toolsGrid.setVisibility(8);
                break;
            case 2:
                this.activity.fileGrid.setNumColumns(2);
                this.activity.fileGrid.setVisibility(0);
                this.activity.fileList.setVisibility(8);
                this.activity.toolsGrid.setVisibility(8);
                this.activity.fileGridAdapter.setItems(this.activity.currentItems);
                break;
            case 3:
                this.activity.fileGrid.setNumColumns(3);
                this.activity.fileGrid.setVisibility(0);
                this.activity.fileList.setVisibility(8);
                this.activity.toolsGrid.setVisibility(8);
                this.activity.fileGridAdapter.setItems(this.activity.currentItems);
                break;
            case 7:
                this.activity.fileGrid.setVisibility(8);
                this.activity.fileList.setVisibility(8);
                this.activity.toolsGrid.setVisibility(0);
                break;
            case 8:
                this.activity.isLoading = true;
                this.activity.loadingBar.setVisibility(8);
                this.activity.pageIndex = 0;
                this.activity.toolsAdapter.notifyDataSetChanged();
                break;
            case 9:
                this.activity.pageIndex = this.activity.pageIndex + 1;
                if (this.activity.pageIndex > 5) {
                    if (this.activity.toolsShown) {
                        sendEmptyMessage(11);
                    }
                    this.activity.autoRefresh = true;
                    break;
                }
                this.activity.connectSocket();
                break;
            case 10:
                this.activity.toolsAdapter.notifyDataSetInvalidated();
                this.activity.fileList.setVisibility(8);
                this.activity.fileGrid.setVisibility(8);
                this.activity.toolsGrid.setVisibility(0);
                this.activity.toolsGrid.setAdapter(this.activity.toolsAdapter);
                break;
            case 11:
                if (!this.activity.isFinishing()) {
                    this.activity.loadingBar.setVisibility(8);
                    ToastUtil.makeShortText(this.activity, this.activity.getText(R.string.apps_load_error)).show();
                    break;
                }
                break;
            default:
                break;
        }
    }
}
