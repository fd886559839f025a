package com.zalletia.belnenex.tvremote;

import android.content.DialogInterface;

/**
 * 弹窗"确认"按钮点击监听器。
 *
 * <p>点击后依次：
 * <ol>
 *   <li>关闭弹窗。</li>
 *   <li>以 {@link #command} 发送命令。</li>
 *   <li>重新加载 {@code appsInfo}。</li>
 *   <li>以 {@code pickButton} 调用 Activity 的 {@code onClick}。</li>
 * </ol>
 * </p>
 */
class DialogConfirmListener implements DialogInterface.OnClickListener {

    /* ──────────────────────────── 字段 ──────────────────────────────── */

    final NewRemoteMainActivity activity;
    /** 确认后要发送的命令参数 */
    final String command;

    /* ──────────────────────────── 构造 ──────────────────────────────── */

    DialogConfirmListener(NewRemoteMainActivity activity, String command) {
        this.activity = activity;
        this.command = command;
    }

    /* ──────────────────────────── 接口实现 ──────────────────────────── */

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog closes first, and then the command, reload and click run in this order.
        dialog.cancel();

        activity.controller.sendCommand(command);
        activity.appsInfo.loadAppsInfo(activity, false);
        // pickButton is passed as the clicked view, so the activity handles this click as one on
        // that view.
        activity.onClick(activity.pickButton);
    }
}
