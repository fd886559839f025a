package com.zalletia.belnenex.tvremote;

import android.view.View;

/**
 * 应用信息加载完成后的 UI 更新任务。
 *
 * <p>{@link AppsLoadedCallback} 在加载完成后把它提交至 UI 线程，由此 Runnable 完成：</p>
 * <ol>
 *   <li>隐藏 {@code hideAnimation}（GONE）。</li>
 *   <li>把 {@code floatingWindowHelper} 交给 {@code getOutButton}。</li>
 *   <li>把 {@code uiHandler} 标志位置为 false。</li>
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
        owner.activity.hideAnimation.setVisibility(View.GONE);
        owner.activity.getOutButton.setData(owner.activity.floatingWindowHelper);
        // The flag is cleared only after the helper is bound.
        owner.activity.uiHandler = false;
    }
}
