package com.belnenex.util;

import android.app.IntentService;
import android.content.Intent;

import com.zalletia.belnenex.ContextApp;

import java.io.OutputStream;
import java.net.Socket;

/**
 * Writes the framed text of the String extra "command" on the app's connection to the box.
 * Each start is handled on one worker thread, in the order the commands were given.
 */
public class MsgPassService extends IntentService {

    public MsgPassService() {
        super("MsgPassService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String command = intent.getStringExtra("command");
        Socket socket = ((ContextApp) getApplication()).getSocket();
        if (command == null || socket == null) {
            return;
        }
        try {
            OutputStream out = socket.getOutputStream();
            out.write(command.getBytes());
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
