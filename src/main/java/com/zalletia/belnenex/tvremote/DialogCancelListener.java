/*
 * Click handler for a dialog's cancel button that only cancels the dialog; the stored activity
 * reference is never read here.
 */
package com.zalletia.belnenex.tvremote;

import android.content.DialogInterface;

/**
 * 弹窗"取消"按钮点击监听器。
 *
 * <p>简单地关闭弹窗，不做任何其他操作。</p>
 */
class DialogCancelListener implements DialogInterface.OnClickListener {

    /* ──────────────────────────── 字段 ──────────────────────────────── */

    final NewRemoteMainActivity activity;

    /* ──────────────────────────── 构造 ──────────────────────────────── */

    DialogCancelListener(NewRemoteMainActivity activity) {
        this.activity = activity;
    }

    /* ──────────────────────────── 接口实现 ──────────────────────────── */

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // cancel() dismisses the dialog and also fires any OnCancelListener set on it.
        dialog.cancel();
    }
}
