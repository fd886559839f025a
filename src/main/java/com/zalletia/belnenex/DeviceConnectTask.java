/*
 * Opens a TCP socket to the chosen device's address and port, registers it with the app, then
 * sends an auth command carrying the local HTTP server's port. It runs off the UI thread because
 * the socket connect blocks.
 */
package com.zalletia.belnenex;

import com.zalletia.escreen.util.AppLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

class DeviceConnectTask implements Runnable {
    final FindDeviceActivity activity;
    final FindDeviceActivity.DeviceInfo info;

    DeviceConnectTask(FindDeviceActivity activity, FindDeviceActivity.DeviceInfo info) {
        this.activity = activity;
        this.info = info;
    }

    public void run() {
        boolean connected = false;
        try {

            // A failed name lookup or connect throws before setSocket, so the app keeps no socket
            // and connected stays false.
            Socket socket = new Socket(InetAddress.getByName(this.info.ip), this.info.port);
            this.activity.app.setSocket(socket, this.info.ip, this.info.port);
            // Set before the auth step, so an error while sending the auth command is logged but
            // still counts as connected.
            connected = true;
            try {
                int port = activity.httpServer.getPort();
                this.activity.sendAuthCommand(port,"onelong");
            } catch (Exception e) {
                AppLog.log("updateDevicePortAndShareFile catch err>>>");
                e.printStackTrace();
            }

        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();}finally {

             // Once connected the device is dropped from the list and the shared content is
             // opened; after a failed connect the list stays for another choice.
             if (connected) {
             activity.removeDevice(this.info);
              this.activity.openSharedContent();
             }
        }
    }
}
