package com.zalletia.belnenex.tvremote;

import android.content.DialogInterface;

/**
 * 弹窗"确认"按钮点击监听器。
 *
 * <p>点击后依次：
 * <ol>
 *   <li>关闭弹窗。</li>
 *   <li>以 {@link #key} 发送命令。</li>
 *   <li>重新加载 {@code floatingWindowHelper}。</li>
 *   <li>以 {@code udpSocket} 调用 Activity 的 {@code onClick}。</li>
 * </ol>
 * </p>
 */
class DialogConfirmListener implements DialogInterface.OnClickListener {

    /* ──────────────────────────── 字段 ──────────────────────────────── */

    final NewRemoteMainActivity activity;
    /** 确认后要发送的命令参数 */
    final String key;

    /* ──────────────────────────── 构造 ──────────────────────────────── */

    DialogConfirmListener(NewRemoteMainActivity activity, String key) {
        this.activity = activity;
        this.key = key;
    }

    /* ──────────────────────────── 接口实现 ──────────────────────────── */

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog closes first, and then the command, reload and click run in this order.
        dialog.cancel();

        activity.homeButton.sendCommand(key);
        activity.floatingWindowHelper.loadAppsInfo(activity, false);
        // udpSocket is passed as the clicked view, so the activity handles this click as one on
        // that view.
        activity.onClick(activity.udpSocket);
    }
}
