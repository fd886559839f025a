/*
 * Manages password authentication with a connected device over a plain socket supplied through
 * setSocket. The constructor builds a custom input dialog and a progress dialog. The connect
 * button calls checkPassword, which starts a PasswordCheckTask thread. That thread calls
 * sendPasswordCheck and posts MSG_* codes to a PasswordHandler on the main looper. Requests are
 * text commands whose lines end in CRLF and which end with a blank line, and drainInput discards
 * pending bytes before each query.
 */
package com.zalletia.belnenex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jcast.client.R;

import java.io.IOException;
import java.net.Socket;

public class PasswordDialog {
    /**
     * Message codes shared by PasswordCheckTask and PasswordHandler; each must stay distinct.
     */
    static final int MSG_SUCCESS = 1;
    static final int MSG_FAILED = 2;
    static final int MSG_SHOW_PROGRESS = 3;
    static final int MSG_HIDE_PROGRESS = 4;
    MainActivity activity;
    /**
     * Bound to the main looper so that messages from the worker thread update the dialogs on the
     * UI thread.
     */
    public Handler handler = new PasswordHandler(this, Looper.getMainLooper());
    EditText passwordInput;
    Dialog passwordDialog;
    ProgressDialog progressDialog;
    private Socket socket;
    private TextView titleView;
    OnPasswordSuccessListener successListener;
    private Thread workerThread;

    public interface OnPasswordSuccessListener {
        void onSuccess();
    }

    public PasswordDialog(MainActivity activity) {
        WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        this.activity = activity;
        View layout = LayoutInflater.from(activity).inflate(R.layout.view_alertdialog, null);
        LinearLayout lLayout_bg = (LinearLayout) layout.findViewById(R.id.lLayout_bg);
        this.passwordInput = (EditText) layout.findViewById(R.id.txt_password);
        this.titleView = (TextView) layout.findViewById(R.id.txt_title);
        ((Button) layout.findViewById(R.id.btn_connect)).setOnClickListener(new ConnectClickListener(this));
        this.passwordDialog = new Dialog(activity, R.style.AlertDialogStyle);
        this.passwordDialog.setContentView(layout);
        this.passwordDialog.setOnCancelListener(new DialogCancelListener(this));
        // Sizes the dialog body to 85% of the display width, so a 1080 px display gives 918 px;
        // the height wraps the content.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams((int) (display.getWidth() * 0.85d), ViewGroup.LayoutParams.WRAP_CONTENT);
        lLayout_bg.setLayoutParams(frameParams);
        this.progressDialog = new ProgressDialog(activity);
        this.progressDialog.setTitle(activity.getString(R.string.str_password_checking));
    }

    final void checkPassword(String password) {
        // Interrupts any earlier worker and hides both dialogs before the new check starts; on
        // failure, the handler shows the password dialog again.
        dismissDialogs();
        this.workerThread = new Thread(new PasswordCheckTask(this, password));
        this.workerThread.start();
    }

    private void dismissDialogs() {
        if (this.workerThread != null) {
            this.workerThread.interrupt();
            this.workerThread = null;
        }
        if (this.passwordDialog.isShowing()) {
            this.passwordDialog.dismiss();
        }
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    public void setSuccessListener(OnPasswordSuccessListener successListener) {
        this.successListener = successListener;
    }

    public void showPasswordDialog(String name) {
        // A null name leaves the previous title in place.
        if (name != null) {
            String title = String.format(this.activity.getString(R.string.str_input_password), name);
            this.titleView.setText(title);
        }
        // Stops the heartbeat service while the user enters a password; PasswordHandler starts it
        // again on success.
        this.activity.stopService(new Intent(this.activity, HeartBeatServer.class));
        if (!this.passwordDialog.isShowing()) {
            this.passwordDialog.show();
        }
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    /**
     * Sends GETPASSWORDCONFIG and returns true only if the reply contains "password" in any letter
     * case. The reply is read into 256 bytes with a two-second timeout. A null socket, a timeout
     * or an I/O error returns false, and the timeout is set back to 500 ms afterwards.
     */
    public boolean isPasswordConfigured() {
        byte[] b = new byte[256];
        String configData = "GETPASSWORDCONFIG\r\nbelnenex\r\n\r\n";
        boolean result = false;
        drainInput();
        if (this.socket != null) {
            try {
                this.socket.getOutputStream().write(configData.getBytes());
                this.socket.getOutputStream().flush();
                this.socket.setSoTimeout(2000);
                this.socket.getInputStream().read(b);
                if (new String(b).toLowerCase().contains("password")) {
                    result = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("belnenex", "checkpassword exception");
            } finally {
                try {
                    this.socket.setSoTimeout(500);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Sends CHECKPASSWORD with the password and returns the first reply chunk, at most 256 bytes,
     * read with a 500 ms timeout. An exception triggers another attempt, with three attempts in
     * all. A null socket or three failures returns an empty string, which PasswordCheckTask treats
     * as a failure.
     */
    public String sendPasswordCheck(String password) {
        drainInput();
        int i = 0;
        while (i < 3) {
            i++;
            if (this.socket != null) {
                try {
                    String verifyPassword = "CHECKPASSWORD\r\n" + password + "\r\n\r\n";
                    this.socket.getOutputStream().write(verifyPassword.getBytes());
                    this.socket.getOutputStream().flush();
                    byte[] b = new byte[256];
                    this.socket.setSoTimeout(500);
                    int len = this.socket.getInputStream().read(b);
                    return new String(b, 0, len);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e("belnenex", "auth exception");
                } finally {
                    try {
                        this.socket.setSoTimeout(500);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Discards up to 1024 bytes already waiting on the socket, waiting at most 500 ms, so a stale
     * reply is not taken as the answer to the next command. Timeouts and I/O errors are ignored.
     */
    void drainInput() {
        if (this.socket != null) {
            byte[] b = new byte[1024];
            try {
                this.socket.setSoTimeout(500);
                this.socket.getInputStream().read(b);
            } catch (IOException e) {
            }
        }
    }

    /**
     * Announces this client with sayHello followed by the device model, or "BelneNexClient" when
     * the model is null; errors are only printed.
     */
    public void sendHello() {
        if (this.socket != null) {
            try {
                String hello = "sayHello\r\n" + (Build.MODEL != null ? Build.MODEL : "BelneNexClient") + "\r\n\r\n";
                this.socket.getOutputStream().write(hello.getBytes());
                this.socket.getOutputStream().flush();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
