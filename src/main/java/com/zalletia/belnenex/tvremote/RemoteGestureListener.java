/*
 * Gesture callbacks for the GestureDetector that RemoteTouchListener feeds with every touch event.
 * Only a long press acts: it is logged and the event goes to the owning listener's controller
 * through handleLongPress. Every other callback does nothing and returns false, which onTouch
 * ignores.
 */
package com.zalletia.belnenex.tvremote;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

class RemoteGestureListener
    implements GestureDetector.OnGestureListener
{

    /**
     * The owning touch listener, used only to reach its controller on a long press.
     */
    final RemoteTouchListener touchHandler;

    RemoteGestureListener(RemoteTouchListener remotetouchlistener)
    {
        touchHandler = remotetouchlistener;
    }

    public boolean onDown(MotionEvent motionevent)
    {
        return false;
    }

    public boolean onFling(MotionEvent motionevent, MotionEvent motionevent1, float f, float f1)
    {
        return false;
    }

    public void onLongPress(MotionEvent motionevent)
    {
        Log.e("belnenex", "this long press........");
        touchHandler.controller.handleLongPress(motionevent);
    }

    public boolean onScroll(MotionEvent motionevent, MotionEvent motionevent1, float f, float f1)
    {
        return false;
    }

    public void onShowPress(MotionEvent motionevent)
    {
    }

    public boolean onSingleTapUp(MotionEvent motionevent)
    {
        return false;
    }
}
