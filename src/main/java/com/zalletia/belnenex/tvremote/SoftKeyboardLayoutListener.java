package com.zalletia.belnenex.tvremote;

import android.view.ViewTreeObserver;

class SoftKeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final RemoteMainActivity activity;

    SoftKeyboardLayoutListener(RemoteMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        // Height taken by the soft keyboard. For example, a 1920 px root with a 1200 px view gives
        // 720, which is over 100, so softKeyboardShown becomes true.
        int heightDiff = activity.mirrorRootView.getRootView().getHeight() - activity.mirrorRootView.getHeight();
        activity.softKeyboardShown = heightDiff > 100;
    }
}
