package com.zalletia.belnenex.tvremote;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * 输入框文字变化监听器（TextWatcher）。
 *
 * <p>KeyboardActivity 使用此监听器把输入框中的文字发送出去：
 * <ol>
 *   <li>{@code beforeTextChanged()}：记录变化前的字符数 {@link #textLength}。</li>
 *   <li>{@code afterTextChanged()}：发送 {@code "变化前字符数 完整文字"}。</li>
 * </ol>
 * </p>
 */
class TextChangeWatcher implements TextWatcher {

    /* ──────────────────────────── 字段 ──────────────────────────────── */

    final KeyboardActivity activity;

    /** 文字变化前的字符长度。 */
    int textLength;

    /* ──────────────────────────── 构造 ──────────────────────────────── */

    TextChangeWatcher(KeyboardActivity activity) {
        this.activity = activity;
        this.textLength = 0;
    }

    /* ──────────────────────────── TextWatcher 接口 ──────────────────── */

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // This records the length before the edit. Typing "c" after "ab" later sends "2 abc".
        this.textLength = s.length();
    }

    /** 未使用，保持空实现。 */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    /**
     * 文字变化后发送完整文字。
     *
     * <p>发送格式："{@code textLength} 完整文字"，类型参数为 0。</p>
     */
    @Override
    public void afterTextChanged(Editable s) {
        // This is sent after every change, deletions included. Clearing a one-character field
        // sends "1 " with an empty text.
        activity.controller.sendText(textLength + " " + s.toString(), 0);
    }
}
