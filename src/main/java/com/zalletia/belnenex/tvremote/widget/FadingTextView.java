/*
 * Passes the text the keyboard commits and each key seen before the input method to an optional
 * listener; a true return stops it there, otherwise the EditText handles it as usual.
 */
package com.zalletia.belnenex.tvremote.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * A text field that reports the text the keyboard commits and the keys it gets to its
 * {@link FadingTextListener} before handling them itself (a listener returning true consumes them).
 */
public class FadingTextView extends EditText {

    public interface FadingTextListener {
        boolean onText(CharSequence text);

        boolean onKey(int keyCode, KeyEvent event);
    }

    private FadingTextListener interceptor;

    public FadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterceptor(FadingTextListener interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection target = super.onCreateInputConnection(outAttrs);
        // With no connection from the EditText there is nothing to wrap, so committed text then
        // never reaches the listener.
        if (target == null)
            return null;
        // Only commitText is changed; every other call goes straight to the EditText's own
        // connection.
        return new InputConnectionWrapper(target, true) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                if (interceptor != null && interceptor.onText(text))
                    return true;
                return super.commitText(text, newCursorPosition);
            }
        };
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Keys arrive here before the input method acts on them.
        if (interceptor != null && interceptor.onKey(keyCode, event))
            return true;
        return super.onKeyPreIme(keyCode, event);
    }
}
