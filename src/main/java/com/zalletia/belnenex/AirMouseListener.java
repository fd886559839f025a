/*
 * Bridges remote-control socket messages to the UI thread: the code parsed from each incoming
 * message is wrapped in a KeyboardTask and posted to the activity's handler.
 */
package com.zalletia.belnenex;

import remote.control.protocol.ListenerSocket;
import remote.control.protocol.MessageParser;
import remote.control.protocol.MessageEvent;

class AirMouseListener implements ListenerSocket.MessageListener {
    final AirMouseActivity activity;

    AirMouseListener(AirMouseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMessage(MessageEvent messageEvent) {
        this.activity.handler.post(new KeyboardTask(this, new MessageParser(messageEvent).getCode()));
    }
}
