package com.zalletia.belnenex;

import android.app.Activity;
import android.view.View;

class BackClickListener implements View.OnClickListener {
    final Activity activity;

    BackClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Closes its screen (the Wi-Fi or the file-share one), like FinishClickListener.
        this.activity.finish();
    }
}
