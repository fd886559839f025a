package com.zalletia.belnenex.tvremote;

import android.content.Context;
import android.view.MotionEvent;

import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.FileNameEncoder;
import com.zalletia.belnenex.MimeTypes;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Carries the remote's inputs to the box on the app's TCP socket, each as
 * {@code <Header>\r\n<body>\r\n\r\n}. Writes run on one worker thread, so callers on the UI
 * thread never block and the commands keep their order.
 */
public class RemoteController {

    /** Set while another screen reads a reply on the shared socket. */
    public static boolean receiving = false;

    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "remote-controller");
        t.setDaemon(true);
        return t;
    });

    final Object lock = new Object();
    /** The box's screen size, learned by FramebufferInfoThread (0 until then). */
    volatile int width;
    volatile int height;
    int retries = 3;
    final Context context;
    final ContextApp app;
    /** Phone pixels to box pixels; FramebufferInfoThread multiplies them by box/phone size. */
    volatile float scaleX = 1.0f;
    volatile float scaleY = 1.0f;

    /** 0 relative (touch pad), 1 absolute (the box's screen shown on the phone). */
    private int mouseMode = 0;
    private float viewportScaleX = 1.0f;
    private float viewportScaleY = 1.0f;
    private int viewportWidth;
    private int viewportHeight;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    private long downTime;

    public RemoteController(ContextApp app) {
        this.app = app;
        this.context = app;
        new FramebufferInfoThread(this).start();
    }

    /** Opens the file on the box, which fetches it from the phone's file server. */
    public void sendFile(File file) {
        String path = file.getAbsolutePath();
        sendCommand("Openfile", "Open " + FileNameEncoder.encode(path) + " " + MimeTypes.getMimeType(path));
    }

    /** Starts a copy of the file to the box; CopyFileActivity then polls its progress. */
    public void prepareFile(File file) {
        sendCommand("CopyControl", "copyfile " + FileNameEncoder.encode(file.getAbsolutePath()));
    }

    public void sendKey(int code) {
        sendCommand("KEYEVENT", String.valueOf(code));
    }

    public void sendVolume(int volume) {
        sendCommand("MediaControl", "setVolume " + volume);
    }

    public void startAirMouse(int n) {
        sendCommand("AIRMOUSE", "start " + n);
    }

    public void stopAirMouse(int n) {
        sendCommand("AIRMOUSE", "stop " + n);
    }

    /** Cursor position in the box's screen; state 0 press, 1 release, other values none. */
    public void sendGyroPosition(float x, float y, int state) {
        sendCommand("AIRMOUSE", "gyro " + (int) x + " " + (int) y + " " + state);
    }

    /** Tilt (averaged accelerometer values); state as in sendGyroPosition. */
    public void sendAccelPosition(float x, float y, int state) {
        sendCommand("AIRMOUSE", "accel " + x + " " + y + " " + state);
    }

    /** mode 0: "<length before> <whole text>" replaces the text; mode 1: "0 <text>" commits it. */
    public void sendText(String text, int mode) {
        sendCommand("TEXTEVENT", mode + " " + text);
    }

    /** Touches in absolute mode map a w x h area of the view onto the box's screen. */
    public void setViewport(float sx, float sy, int w, int h) {
        viewportScaleX = sx;
        viewportScaleY = sy;
        viewportWidth = w;
        viewportHeight = h;
    }

    public void setScale(float sx, float sy) {
        // A box size already learned applies to the new scale too; FramebufferInfoThread applies
        // the size it learns later.
        scaleX = sx * ratioX();
        scaleY = sy * ratioY();
    }

    public void setMouseMode(int mode) {
        mouseMode = mode;
    }

    /** 0 touch, 1 pen. */
    public void setMode(int mode) {
        sendCommand("PAINTEVENT", "mode " + mode);
    }

    public void setEraser(boolean on) {
        sendCommand("PAINTEVENT", "eraser " + on);
    }

    public void sendClear(boolean clear) {
        sendCommand("PAINTEVENT", "clear " + clear);
    }

    /** 0 when the remote is left. */
    public void sendState(int state) {
        sendCommand("REMOTESTATE", String.valueOf(state));
    }

    /** Moves the box's cursor to a point of its screen. */
    public void sendPosition(int x, int y) {
        sendCommand("MOUSEEVENT", "position " + x + " " + y);
    }

    /** A touch at a point of the box's screen (down, move or up). */
    public void sendMotionEvent(MotionEvent event, int x, int y) {
        String action;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                action = "down";
                break;
            case MotionEvent.ACTION_MOVE:
                action = "move";
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                action = "up";
                break;
            default:
                return;
        }
        sendCommand("TOUCHEVENT", action + " " + x + " " + y);
    }

    public void handleTouch(MotionEvent event, int pad) {
        handleTouch(event);
    }

    /**
     * Absolute mode: the touch goes to the matching point of the box's screen. Relative mode:
     * moves go as cursor moves, a short tap as a click.
     */
    public void handleTouch(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (mouseMode == 1) {
            sendMotionEvent(event, toBoxX(x), toBoxY(y));
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                downTime = event.getEventTime();
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) ((x - lastX) * scaleX);
                int dy = (int) ((y - lastY) * scaleY);
                if (dx != 0 || dy != 0) {
                    // Only the part sent is taken off, so slow moves add up.
                    lastX += dx / scaleX;
                    lastY += dy / scaleY;
                    sendCommand("MOUSEEVENT", "move " + dx + " " + dy);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (Math.abs(x - downX) < 15 && Math.abs(y - downY) < 15
                        && event.getEventTime() - downTime < 200) {
                    sendCommand("MOUSEEVENT", "click");
                }
                break;
        }
    }

    public void handleLongPress(MotionEvent event) {
        if (mouseMode == 1) {
            sendCommand("MOUSEEVENT", "longpress " + toBoxX(event.getX()) + " " + toBoxY(event.getY()));
        } else {
            sendCommand("MOUSEEVENT", "longpress");
        }
    }

    /** Sends {@code <header>\r\n<body>\r\n\r\n}. */
    public void sendCommand(String header, String body) {
        sendCommand(header + "\r\n" + body + "\r\n\r\n");
    }

    /** Sends a command already written out. */
    public void sendCommand(final String command) {
        worker.execute(() -> {
            Socket socket = app.getSocket();
            if (socket == null)
                return;
            try {
                OutputStream out = socket.getOutputStream();
                out.write(command.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /** Forgets the box's screen size before it is asked again. */
    void resetState() {
        width = 0;
        height = 0;
    }

    boolean isNumber(String s) {
        return s != null && s.trim().matches("[0-9]+");
    }

    private float ratioX() {
        return width > 0 ? (float) width / phoneWidth() : 1.0f;
    }

    private float ratioY() {
        return height > 0 ? (float) height / phoneHeight() : 1.0f;
    }

    private int phoneWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    private int phoneHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    int toBoxX(float x) {
        if (viewportWidth > 0)
            return (int) (x * viewportScaleX * boxWidth() / viewportWidth);
        return (int) (x * scaleX);
    }

    int toBoxY(float y) {
        if (viewportHeight > 0)
            return (int) (y * viewportScaleY * boxHeight() / viewportHeight);
        return (int) (y * scaleY);
    }

    public int boxWidth() {
        return width > 0 ? width : 1280;
    }

    public int boxHeight() {
        return height > 0 ? height : 720;
    }
}
