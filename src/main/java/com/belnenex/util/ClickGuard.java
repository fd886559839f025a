package com.belnenex.util;

import android.os.SystemClock;

/** Tells a second click that follows the last one too closely, so that it can be dropped. */
public class ClickGuard {
    private static final long MIN_INTERVAL_MS = 500;
    private static long lastClickTime;

    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = now - lastClickTime < MIN_INTERVAL_MS;
        lastClickTime = now;
        return fast;
    }
}
