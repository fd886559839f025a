package com.zalletia.escreen.util;

import android.util.Log;

/** The app's one log call. */
public class AppLog {
    private static final String TAG = "TvCast";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
