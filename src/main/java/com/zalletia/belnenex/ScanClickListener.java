package com.zalletia.belnenex;

import android.view.View;

class ScanClickListener implements View.OnClickListener {
    final AutoConnectWifiActivity activity;

    ScanClickListener(AutoConnectWifiActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Each click starts a new ConnectTask that scans first, because an AsyncTask instance can run only once.
        this.activity.new ConnectTask(true).execute();
    }
}
