/*
 * Sends each packet from StreamSender as one UDP datagram to the activity's server address on
 * fixed port 48689, over the activity's shared static socket. Send errors are printed and the
 * packet is dropped.
 */
package com.zalletia.emylive;

import com.zalletia.escreen.net.StreamSender;

import java.net.DatagramPacket;

class UdpSender implements StreamSender.PacketListener {
    final EMyLiveActivity activity;

    UdpSender(EMyLiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPacket(byte[] bytes) {
        DatagramPacket send_packet = new DatagramPacket(bytes, 1450, activity.serverAddress, 48689);
        try {
            EMyLiveActivity.udpSocket.send(send_packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
