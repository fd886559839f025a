package com.zalletia.belnenex.tvremote;

import android.view.View;

/**
 * 应用信息加载完成后的 UI 更新任务。
 *
 * <p>{@link AppsLoadedCallback} 在加载完成后把它提交至 UI 线程，由此 Runnable 完成：</p>
 * <ol>
 *   <li>隐藏 {@code appsLoadingView}（GONE）。</li>
 *   <li>把 {@code appsInfo} 交给 {@code appListAdapter}。</li>
 *   <li>把 {@code appsLoading} 标志位置为 false。</li>
 * </ol>
 */
class AppLoadedRunnable implements Runnable {

    /* ──────────────────────────── 字段 ──────────────────────────────── */

    /** 所属的 AppsLoadedCallback，提供 NewRemoteMainActivity 引用 */
    final AppsLoadedCallback owner;

    /* ──────────────────────────── 构造 ──────────────────────────────── */

    AppLoadedRunnable(AppsLoadedCallback owner) {
        this.owner = owner;
    }

    /* ──────────────────────────── UI 更新 ──────────────────────────── */

    @Override
    public void run() {
        // These are view changes, so this must run on the UI thread, as AppsLoadedCallback
        // arranges.
        owner.activity.appsLoadingView.setVisibility(View.GONE);
        owner.activity.appListAdapter.setData(owner.activity.appsInfo);
        // The flag is cleared only after the helper is bound.
        owner.activity.appsLoading = false;
    }
}
