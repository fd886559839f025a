/*
 * Bridges the apps-loaded notification to the UI: each call queues one new AppLoadedRunnable
 * holding this callback on the activity's UI thread, where it reads appsInfo and updates the
 * views.
 */
package com.zalletia.belnenex.tvremote;

import android.util.Log;

/**
 * 应用信息加载完成回调（AppsInfoManager.AppsInfoListener）。
 *
 * <p>{@link #onAppsInfoReady()} 被调用后，提交一个 {@link AppLoadedRunnable}
 * 到主线程执行 UI 更新。</p>
 */
class AppsLoadedCallback implements AppsInfoManager.AppsInfoListener {

    /* ──────────────────────────── 字段 ──────────────────────────────── */

    final NewRemoteMainActivity activity;

    /* ──────────────────────────── 构造 ──────────────────────────────── */

    AppsLoadedCallback(NewRemoteMainActivity activity) {
        this.activity = activity;
    }

    /* ──────────────────────────── 回调实现 ──────────────────────────── */

    @Override
    public void onAppsInfoReady() {
        Log.e("dev_user", "loading finished the apps");
        // Views may only be touched on the UI thread; runOnUiThread runs the task at once when
        // already there, otherwise posts it.
        activity.runOnUiThread(new AppLoadedRunnable(this));
    }
}
