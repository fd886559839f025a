package com.zalletia.belnenex;

import remote.control.protocol.ListenerSocket;
import remote.control.protocol.MessageParser;
import remote.control.protocol.MessageEvent;

class AirMouseListener implements ListenerSocket.MessageListener {
    final AirMouseActivity activity;

    AirMouseListener(AirMouseActivity this$0) {
        this.activity = this$0;
    }

    @Override
    public void onMessage(MessageEvent messageEvent) {
        this.activity.handler.post(new KeyboardTask(this, new MessageParser(messageEvent).getCode()));
    }
}
