package com.zalletia.belnenex;

import android.view.View;

class BackClickListener implements View.OnClickListener {
    final AutoConnectWifiActivity activity;

    BackClickListener(AutoConnectWifiActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Closes the Wi-Fi activity, exactly like FinishClickListener.
        this.activity.finish();
    }
}
