/*
 * Sends each packet from the stream sender as one UDP datagram through EMyLiveProActivity's static
 * socket. The datagram goes to the activity's address on port 48689. A send error is printed and
 * the packet is dropped.
 */
package com.zalletia.emylive;

import java.net.DatagramPacket;

class EMyLiveProActivitySendCallback implements com.zalletia.escreen.net.StreamSender.PacketListener {
    final EMyLiveProActivity activity;

    EMyLiveProActivitySendCallback(EMyLiveProActivity activity) {
        this.activity = activity;
    }

    public void onPacket(byte[] packet) {
        // The length is fixed at 1450 bytes, so the packet array must hold at least that many.
        DatagramPacket datagram = new DatagramPacket(packet, 1450, this.activity.address, 48689);
        try {
            EMyLiveProActivity.socket.send(datagram);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
