/*
 * Finds the remote framebuffer size while holding screen.lock. It asks over the app socket,
 * retrying while retries last, and otherwise falls back to 1280×720. It then scales screen.scaleX
 * and screen.scaleY by the ratio of the remote size to this device's display size.
 */
package com.zalletia.belnenex.tvremote;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.IOException;
import java.net.Socket;

class FramebufferInfoThread extends Thread {
    final RemoteController screen;

    FramebufferInfoThread(RemoteController screen) {
        this.screen = screen;
    }

    @Override
    public void run() {

        //try to get framebuffer info from server, if fails,
        //use a default framebuffer size instead.

        synchronized (screen.lock) {
            // Returning here when a size is already set keeps a second run from applying the scale
            // factors again.
            if (screen.width > 0 || screen.height > 0)
                return;

            WindowManager wm = (WindowManager) screen.context
                    .getApplicationContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;

            String result;
            // retries is a shared field. A pass that ends early, on a null socket or an empty
            // read, still uses one up. Each pass calls resetState first.
            while (screen.retries-- > 0) {
                try {
                    screen.resetState();
                    Socket socket = screen.app.getSocket();
                    if (null == socket)
                        continue;
                    String command = "GETFBINFO\r\n1\r\n\r\n";
                    socket.getOutputStream().write(command.getBytes());
                    socket.getOutputStream().flush();

                    byte[] mTempBuffer = new byte[64];
                    // Only this one read of up to 64 bytes is used. It is parsed as lines of width
                    // then height, so "1920\r\n1080\r\n" gives 1920 and 1080.
                    int c = socket.getInputStream().read(mTempBuffer);
                    if (c <= 0)
                        continue;

                    result = new String(mTempBuffer);
                    String[] wh = result.split("\r\n");
                    try{
                        if (screen.isNumber(wh[0])) {
                            // got width & height from server
                            screen.width = Integer.parseInt(wh[0]);
                            screen.height = Integer.parseInt(wh[1]);
                            break;
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // fall back to a default framebuffer size
            if (screen.width == 0 || screen.height == 0) {
                screen.width = 1280;
                screen.height = 720;
            }

            // scale to framebuffer dimensions
            screen.scaleX = screen.scaleX * screen.width / screenWidth;
            screen.scaleY = screen.scaleY * screen.height / screenHeight;
        }
    }
}
