/*
 * Click handler that closes AutoConnectWifiActivity by calling finish on it, whichever view was
 * clicked.
 */
package com.zalletia.belnenex;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
    final AutoConnectWifiActivity activity;

    FinishClickListener(AutoConnectWifiActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.finish();
    }
}
