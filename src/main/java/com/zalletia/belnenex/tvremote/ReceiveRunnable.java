/*
 * Receive loop for the UDP mirror stream, running at urgent-display priority until stopThreads is
 * set. It sends one capture request at the start and, for the pro feature, enlarges the receive
 * buffer to 128 KiB. It then reads datagrams of up to 1450 bytes and hands type-1 packets to the
 * frame assembler. Until datagrams arrive, it asks for another capture every 100 ms. After the
 * first one, it posts message 2 to the UI handler and stops sending requests itself.
 */
package com.zalletia.belnenex.tvremote;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.SocketException;

class ReceiveRunnable implements Runnable {

    final RemoteMainActivity activity;

    ReceiveRunnable(RemoteMainActivity activity) {
        this.activity = activity;
    }

    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.myTid(),
                android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

        if (activity.udpSocket == null)
            return;

        activity.requestScreenCap(activity.udpSocket);
        if(activity.proFeature){
            try {
                activity.udpSocket.setReceiveBufferSize(131072);
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }

        boolean waiting = false;
        // One buffer is reused for every packet, so each receive overwrites the bytes handed on
        // before.
        byte[] buf = new byte[1450];

        while (!activity.stopThreads) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            // Sends when no request has been timed yet, or when 100 ms have passed. For example, a
            // request at t=1000 allows the next one at t=1100 or later.
            if ((System.currentTimeMillis() - activity.lastSendTime) >= 100 || activity.lastSendTime==0) {
                if (!waiting) {
                    activity.requestScreenCap(activity.udpSocket);
                    activity.lastSendTime = System.currentTimeMillis();
                }
            }
            try {
                activity.udpSocket.receive(packet);
                int type = FrameAssembler.readInt(buf, 0);
                if(type == 1){
                    activity.frameAssembler.onPacket(null, buf);
                }else{
                    Log.d("TvMirror", "unkown package");
                }

                // waiting becomes true only when no message 2 is already pending, so message 2 is
                // posted once.
                if(!waiting && !activity.uiHandler.hasMessages(2)) {
                    waiting = true;
                    activity.uiHandler.sendEmptyMessage(2);
                }
            } catch (Exception e) {
                // do nothing
            }
        }
    }
}
