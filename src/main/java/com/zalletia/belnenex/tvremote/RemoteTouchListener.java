/*
 * Touch handler for a remote-control surface that consumes every event it receives. It first
 * reports a press or a release, then feeds the event to a lazily created GestureDetector so
 * RemoteGestureListener can catch long presses, and then passes it to an optional motion listener.
 * Unless the main activity is in pen mode, it finally forwards the event to
 * RemoteController.handleTouch.
 */
package com.zalletia.belnenex.tvremote;

import android.view.MotionEvent;
import android.view.View;

public final class RemoteTouchListener
    implements android.view.View.OnTouchListener
{
    /**
     * Sees every event, including those in pen mode, because it is called before the pen-mode
     * check.
     */
    public static interface MotionListener
    {

        public abstract void onMotion(MotionEvent motionevent);
    }

    public static interface PressListener
    {

        public abstract void onPress();

        public abstract void onRelease();
    }


    private android.view.GestureDetector gestureDetector;
    private android.view.GestureDetector.OnGestureListener gestureListener;
	RemoteController controller;
    private MotionListener motionListener;
    private PressListener pressListener;

    public RemoteTouchListener(View view, RemoteController controller)
    {
        gestureListener = new RemoteGestureListener(this);
        this.controller = controller;
        // With a null view nothing is registered, and the caller must attach this listener itself.
        if(view != null)
            view.setOnTouchListener(this);
    }

    public void setMotionListener(MotionListener motionlistener)
    {
        motionListener = motionlistener;
    }

    public boolean onTouch(View view, MotionEvent motionevent)
    {
        if(pressListener != null)
        {
            // Only ACTION_DOWN and ACTION_UP produce callbacks; moves and other actions fall
            // through.
            switch(motionevent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressListener.onPress();
                break;
            case MotionEvent.ACTION_UP:
                pressListener.onRelease();
                break;
                
            } 
        }
        // Built on the first touch because it needs the touched view's context, and the
        // constructor's view may be null.
        if(gestureDetector == null)
        {
            gestureDetector = new android.view.GestureDetector(view.getContext(), gestureListener);
            gestureDetector.setIsLongpressEnabled(true);
        }
        // Every event goes to the detector, since it needs the down to start its long-press timer
        // and later events to cancel it.
        gestureDetector.onTouchEvent(motionevent);
        if(motionListener != null)
            motionListener.onMotion(motionevent);
        // In pen mode touches are consumed without being forwarded
        if(RemoteMainActivity.getInstance() != null && RemoteMainActivity.getInstance().penMode)
            return true;
        controller.handleTouch(motionevent);
        return true;
    }

}
