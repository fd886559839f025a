/*
 * Turns each incoming protocol message into a status code and posts a KeyboardLaunchRunnable to
 * the activity's root view, so KeyboardActivity is opened or closed on the UI thread whichever
 * thread delivers the message.
 */
package com.zalletia.belnenex.tvremote;

import remote.control.protocol.ListenerSocket;
import remote.control.protocol.MessageEvent;
import remote.control.protocol.MessageParser;

/**
 * 接收消息并据此启动或关闭键盘 Activity。
 *
 * <p>把消息中的状态码交给 {@link KeyboardLaunchRunnable} 在 UI 线程处理。</p>
 */
class DeviceMessageListener implements ListenerSocket.MessageListener {

    /* ──────────────────────────── 字段 ──────────────────────────────── */

    /** 所属的 NewRemoteMainActivity 引用 */
    final NewRemoteMainActivity activity;

    /* ──────────────────────────── 构造 ──────────────────────────────── */

    DeviceMessageListener(NewRemoteMainActivity activity) {
        this.activity = activity;
    }

    /* ──────────────────────────── 消息接收 ──────────────────────────── */

    /**
     * 解析消息中的状态码，并投递到 UI 线程处理。
     */
    @Override
    public void onMessage(MessageEvent event) {
        int code = new MessageParser(event).getCode();
        // The code is parsed here and captured by value in the runnable; View.post queues it on
        // the view's UI thread.
        activity.rootView.post(new KeyboardLaunchRunnable(this, code));
    }
}
