package com.zalletia.belnenex.tvremote;

import android.view.KeyEvent;

import com.zalletia.belnenex.tvremote.widget.FadingTextView;

/**
 * 键盘页面的 FadingTextView 回调。
 *
 * <p>处理两类事件：
 * <ul>
 *   <li>{@code onKey()}：BACK 键抬起时关闭 KeyboardActivity。</li>
 *   <li>{@code onText()}：把 {@code "0 " + 文字} 发送出去。</li>
 * </ul>
 * </p>
 */
class KeyboardKeyListener implements FadingTextView.FadingTextListener {

    /* ──────────────────────────── 字段 ──────────────────────────────── */

    final KeyboardActivity activity;

    /* ──────────────────────────── 构造 ──────────────────────────────── */

    KeyboardKeyListener(KeyboardActivity activity) {
        this.activity = activity;
    }

    /* ──────────────────────────── 接口实现 ──────────────────────────── */

    /**
     * KeyEvent 触发时调用。
     *
     * <p>若为 BACK 键抬起，直接关闭键盘页面；其他按键不拦截。</p>
     */
    @Override
    public boolean onKey(int keyCode, KeyEvent event) {
        // Only the release of BACK finishes the activity. Key presses and all other keys pass
        // through.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            activity.finish();
        }
        // This returns false even after finishing, so the event is never reported as consumed.
        return false;
    }

    /**
     * 文字输入时调用。
     *
     * <p>发送 {@code "0 " + 文字内容}，类型参数为 1。</p>
     */
    @Override
    public boolean onText(CharSequence text) {
        // The text is prefixed with "0 " and sent with type 1, while TextChangeWatcher sends with
        // type 0.
        activity.controller.sendText("0 " + text.toString(), 1);
        return false;
    }
}
