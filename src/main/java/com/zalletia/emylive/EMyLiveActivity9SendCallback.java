/*
 * Sends each packet from the stream sender as one UDP datagram through the activity's static
 * socket. The datagram goes to the activity's address on port 48689. A send error is printed and
 * that packet is dropped.
 */
package com.zalletia.emylive;

import java.net.DatagramPacket;

class EMyLiveActivity9SendCallback implements com.zalletia.escreen.net.StreamSender.PacketListener {
    final EMyLiveActivity9 activity;

    EMyLiveActivity9SendCallback(EMyLiveActivity9 activity) {
        this.activity = activity;
    }

    public void onPacket(byte[] packet) {
        // The length is fixed at 1450 bytes, so the packet array must hold at least that many.
        DatagramPacket datagram = new DatagramPacket(
                packet, 1450, this.activity.address, 48689);
        try {
            EMyLiveActivity9.socket.send(datagram);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
