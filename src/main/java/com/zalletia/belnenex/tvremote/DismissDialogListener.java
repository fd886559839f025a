/*
 * View click handler that closes the activity's appPanel; it needs the activity only to reach that
 * panel, so appPanel must be set before a click arrives.
 */
package com.zalletia.belnenex.tvremote;

import android.view.View;

/**
 * 关闭面板监听器（View.OnClickListener）。
 *
 * <p>点击后关闭 {@code appPanel}。</p>
 */
class DismissDialogListener implements View.OnClickListener {

    /* ──────────────────────────── 字段 ──────────────────────────────── */

    final NewRemoteMainActivity activity;

    /* ──────────────────────────── 构造 ──────────────────────────────── */

    DismissDialogListener(NewRemoteMainActivity activity) {
        this.activity = activity;
    }

    /* ──────────────────────────── 接口实现 ──────────────────────────── */

    /** 关闭 appPanel。 */
    @Override
    public void onClick(View v) {
        // Any clicked view closes the same panel; v is ignored.
        activity.appPanel.dismiss();
    }
}
