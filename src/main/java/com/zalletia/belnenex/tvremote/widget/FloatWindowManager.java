/*
 * Keeps one process-wide icon in an application window of the given activity, anchored
 * bottom-right. create() replaces any earlier icon; show, hide and the listener setters act on the
 * current view and do nothing once it is null. getLayoutParams returns the params object itself.
 */
package com.zalletia.belnenex.tvremote.widget;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * The small floating button that brings a hidden panel back: one icon view in a window of the
 * activity (no overlay permission needed), at the right edge.
 */
public class FloatWindowManager {
    private static final FloatWindowManager instance = new FloatWindowManager();

    private WindowManager windowManager;
    private ImageView view;
    private WindowManager.LayoutParams params;

    public static FloatWindowManager getInstance() {
        return instance;
    }

    public void create(Activity activity, int iconRes) {
        // Removing first keeps a second create() from leaving the earlier icon attached.
        remove();
        windowManager = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
        view = new ImageView(activity);
        view.setImageResource(iconRes);
        params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.RGBA_8888;
        // Not focusable and not touch-modal, so keys stay with the activity and touches outside
        // the icon reach the windows below.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // y counts from the bottom edge, as the drag listener measures it.
        params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Half the screen height up from the bottom edge: a 2400-pixel-tall display gives y 1200,
        // near the vertical middle.
        params.y = activity.getResources().getDisplayMetrics().heightPixels / 2;
        try {
            windowManager.addView(view, params);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A failed add leaves view null, so the other methods then do nothing.
            view = null;
        }
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return params;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        if (view != null)
            view.setOnClickListener(listener);
    }

    public void setOnTouchListener(View.OnTouchListener listener) {
        if (view != null)
            view.setOnTouchListener(listener);
    }

    public void show() {
        if (view != null)
            view.setVisibility(View.VISIBLE);
    }

    public void hide() {
        if (view != null)
            view.setVisibility(View.GONE);
    }

    public void remove() {
        if (view != null && windowManager != null) {
            try {
                windowManager.removeView(view);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        // Cleared even when removal throws, so later calls never touch a detached view.
        view = null;
    }
}
