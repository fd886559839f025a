package com.zalletia.belnenex.tvremote;

/**
 * 以 {@code udpSocket} 调用 RemoteMainActivity 的 {@code requestScreenCap}，向盒子再要一帧屏幕。
 */
class ScreenCapRequestRunnable implements Runnable {

    final MainHandler owner;

    ScreenCapRequestRunnable(MainHandler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // owner.activity is read when the task runs, not when it is created.
        RemoteMainActivity a = owner.activity;
        a.requestScreenCap(a.udpSocket);
    }
}
