package com.zalletia.belnenex.tvremote.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.jcast.client.R;

/**
 * A button for one key of the box's remote. The key code comes from the layout
 * ({@code app:remoteKeyCode}); presses and releases go to the screen that shows it when that
 * screen is an {@link OnKeyCodeListener}.
 */
public class KeyCodeButton extends Button implements KeyCodeSource {

    public interface OnKeyCodeListener {
        void onKeyPressed(KeyCodeSource source);

        void onKeyReleased(KeyCodeSource source);
    }

    private final int keyCode;

    public KeyCodeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KeyCodeButton);
        keyCode = a.getInt(R.styleable.KeyCodeButton_remoteKeyCode, 0);
        a.recycle();
    }

    @Override
    public int getKeyCode() {
        return keyCode;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Context context = getContext();
        if (context instanceof OnKeyCodeListener) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                ((OnKeyCodeListener) context).onKeyPressed(this);
            else if (event.getActionMasked() == MotionEvent.ACTION_UP)
                ((OnKeyCodeListener) context).onKeyReleased(this);
        }
        return super.onTouchEvent(event);
    }
}
