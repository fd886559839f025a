/*
 * Keeps a context and a text view reference. The text view is null until setTextView is called
 * after construction.
 */
package com.zalletia.belnenex.tvremote;

import android.content.Context;
import android.widget.TextView;

public final class KeyboardTextHolder {
    private TextView textView;
    private final Context context;

    public KeyboardTextHolder(Context context){
        this.context = context;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }
}
