package com.zalletia.belnenex.tvremote;

/**
 * 键盘页面的打开/关闭任务。
 *
 * <p>{@link DeviceMessageListener} 收到消息后提交至 {@code rootView}，
 * 由此 Runnable 在 UI 线程执行：</p>
 *
 * <ul>
 *   <li>{@code code == 1536}：启动 {@link KeyboardActivity}。</li>
 *   <li>否则：若 {@link KeyboardActivity#instance} 不为空则将其关闭。</li>
 * </ul>
 */
class KeyboardLaunchRunnable implements Runnable {

    /* ──────────────────────────── 字段 ──────────────────────────────── */

    /** 所属的 DeviceMessageListener，提供 NewRemoteMainActivity 引用 */
    final DeviceMessageListener owner;

    /** 从消息中解析出的状态码 */
    final int code;

    /* ──────────────────────────── 构造 ──────────────────────────────── */

    KeyboardLaunchRunnable(DeviceMessageListener owner, int code) {
        this.owner = owner;
        this.code = code;
    }

    /* ──────────────────────────── 启动逻辑 ──────────────────────────── */

    @Override
    public void run() {
        // Only 1536 opens the keyboard page. Every other code closes it.
        if (code == 1536) {
            owner.activity.openActivity(KeyboardActivity.class);
        } else {
            // 其他状态码：若键盘 Activity 在运行则关闭
            KeyboardActivity active = KeyboardActivity.instance;
            // If no keyboard page is open, a close code does nothing.
            if (active != null) {
                active.finish();
                // Clearing the static means a later close code won't finish the same activity
                // twice.
                KeyboardActivity.instance = null;
            }
        }
    }
}
