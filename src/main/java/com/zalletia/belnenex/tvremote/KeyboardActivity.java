/*
 * Portrait keyboard screen that relays typing and touch-pad input to the device through its own
 * RemoteController. onCreate publishes the instance statically, scales touches by 2, focuses the
 * fading text view, and wires up its key interceptor, text watcher and touch-pad listener. On
 * key-up, Enter is sent and then the screen closes. Back closes the screen. Delete is sent only
 * when the text box is already empty.
 */
package com.zalletia.belnenex.tvremote;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.tvremote.widget.FadingTextView;
import com.jcast.client.R;

public final class KeyboardActivity extends AppCompatActivity {
    /**
     * Set in onCreate and cleared in finish.
     */
    public static KeyboardActivity instance;
    RemoteController controller = null;
    private ImageView touchPad;
    private FadingTextView feedbackText;
    private final KeyboardTextHolder textHolder = new KeyboardTextHolder(this);
    private ContextApp app;

    @Override
    public void finish() {
        instance = null;
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.keyboard);
        instance = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        app = (ContextApp) getApplication();
        controller = new RemoteController(app);
        controller.setScale(2.0f, 2.0f);
        touchPad = (ImageView) findViewById(R.id.touchPad);
        feedbackText = (FadingTextView) findViewById(R.id.text_feedback_chars);
        feedbackText.requestFocus();
        feedbackText.setInterceptor(new KeyboardKeyListener(this));
        feedbackText.addTextChangedListener(new TextChangeWatcher(this));
        textHolder.setTextView(feedbackText);
        // Created for its effect on the touch pad, and no reference is kept.
        new RemoteTouchListener(touchPad, controller);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            controller.sendKey(keyCode);
            finish();
        }
        if(event.getKeyCode() ==  KeyEvent.KEYCODE_BACK){
            finish();
        }
        if (keyCode == KeyEvent.KEYCODE_DEL && feedbackText.getText().length() <= 0){
            controller.sendKey(keyCode);
        }
        // Every key-up is reported as handled, so none reaches the default handling.
        return true;
    }
}
