package com.zalletia.belnenex.tvremote;

import android.hardware.SensorEvent;

import remote.control.protocol.MessageParser;

class SensorSendRunnable implements Runnable {
    final RemoteMainActivity activity;

    SensorSendRunnable(RemoteMainActivity activity) {

        this.activity = activity;
    }

    public void run() {

        try {
            // Sends queued sensor events, waiting for new ones, until sensorThread is interrupted.
            // Each message carries the event and goes to deviceIp, port 12305.
            while (!activity.sensorThread.isInterrupted()) {
                SensorEvent sensorEvent = activity.sensorEventQueue.take();
                MessageParser messageParser = new MessageParser(0x00000101);
                messageParser.writeSensorEvent(sensorEvent);
                messageParser.setIp(activity.deviceIp);
                messageParser.setPort(12305);
                messageParser.send();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleared even after an error, so a new thread can be started for later events.
            activity.sensorThread= null;
        }
    }
}
