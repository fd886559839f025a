package com.zalletia.belnenex.tvremote;

/**
 * 以 {@code udpSocket} 调用 RemoteMainActivity 的点击处理。
 */
class ActivityUpdateRunnable implements Runnable {

    final MainHandler owner;

    ActivityUpdateRunnable(MainHandler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // owner.activity is read when the task runs, not when it is created.
        RemoteMainActivity a = owner.activity;
        a.requestScreenCap(a.udpSocket);
    }
}
