/*
 * Gallery subclass that turns touch gestures on the selected MyImageView into local zoom, pan and
 * item steps. A pinch zooms relative to the scale at touch down, a drag pans a zoomed image until
 * its edge reaches the view border, and a fling moves exactly one item. Events are posted as
 * numbered messages to a GalleryHandler, and lifting the finger recenters the image. ImageControl
 * reads and resets the public pinching and scrolled flags and registers itself as the
 * ScaleOrTranslateListener kept here.
 */
package com.zalletia.belnenex;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.zalletia.escreen.util.AppLog;

public class MyGallery extends Gallery implements View.OnTouchListener{

	/**
	 * All three constructors register the gallery as its own touch listener, so onTouch sees every
	 * event before onTouchEvent.
	 */
	public MyGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnTouchListener(this);
	}

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
	}

	public MyGallery(Context context) {
		super(context);
		setOnTouchListener(this);
	}

	MyImageView currentImage;
	/**
	 * Set here on a pan or pinch; ImageControl resets them when a slideshow starts and after
	 * building each view.
	 */
	public Boolean pinching = false,scrolled  = false;;

	/**
	 * The distance between pinch connections.
	 */
	private float lastPinchDistance;
	/**
	 * Image scale captured at ACTION_DOWN; every pinch step multiplies this value, not the last
	 * zoomed scale.
	 */
	private float originalScale;
	private Handler handler = new GalleryHandler(this);
	
	

	private boolean isMovingRight(MotionEvent first, MotionEvent second) {
		float x1, x2;
		x1 = first.getX();
		x2 = second.getX();
		return x2 > x1;
	}

	/**
	 * Replaces fling momentum with a single key step. A finger moving right sends DPAD_LEFT, which
	 * goes to the previous item.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		int keyCode;
		if (isMovingRight(e1, e2)) {
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
		} else {
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		onKeyDown(keyCode, null);
		return false;
	}

	ScaleOrTranslateListener scaleOrTranslateListener;
	
	public ScaleOrTranslateListener getScaleOrTranslateListener() {
		return scaleOrTranslateListener;
	}

	
	/**
	 * Posts message 3 before the default long-press handling.
	 */
	public void onLongPress(MotionEvent event) {
		  handler.sendEmptyMessage(3);
		super.onLongPress(event);
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Marks that the user scrolled, so the adapter draws the scrolled position even during a
		// slideshow.
		scrolled=true;
		View selectedView = getSelectedView();

		if (selectedView instanceof MyImageView) {
			currentImage = (MyImageView) selectedView;
			float[] values = new float[9];
			currentImage.getImageMatrix().getValues(values);
			float currentWidth = currentImage.getImageWidth()
					* currentImage.getScale();
			float currentHeight = currentImage.getImageHeight()
					* currentImage.getScale();
			// Example: a 1000 px wide image at scale 2 is 2000 px wide, more than a 1080 px
			// gallery, so the pan branch is taken.
			if ((int) currentWidth > getWidth()
					|| (int) currentHeight > getHeight()) {
				float right = values[Matrix.MTRANS_X] + currentWidth;
				float left = values[Matrix.MTRANS_X];

				Rect localVisibleRect = new Rect();
				currentImage.getGlobalVisibleRect(localVisibleRect);
				// pan the zoomed image while it still has room to move, otherwise let the gallery scroll
				if (distanceX > 0) {
					// A positive distanceX means the finger moved left; the image pans only while
					// its right edge still lies past the view's right side.
					if (localVisibleRect.left <= 0 && right >= getWidth()) {
						currentImage.translateImage(-distanceX, -distanceY);	
						handler.sendEmptyMessage(1);
						return false;
					}
					
				} else 
					if (distanceX < 0) {
						 if (localVisibleRect.right >= getWidth() && left <= 0) {
							 currentImage.translateImage(-distanceX, -distanceY);	
							 handler.sendEmptyMessage(1);	
							 return false;
						 }
				
				} else {
					// A zoomed image with no horizontal movement consumes the scroll, so the
					// gallery does not move.
					return false;
				}
					
			}
		}		
		
		super.onScroll(e1, e2, distanceX, distanceY);		
		return false;
	}

	/**
	 * Detects two-finger pinches and zooms the selected image. It returns false so the gallery's
	 * own touch handling still runs.
	 */
	public boolean onTouch(View v, MotionEvent event) {

		View selectedView = getSelectedView();
		Message message = new Message();
		if (selectedView instanceof MyImageView) {
			currentImage = (MyImageView) selectedView;


			// Initialise the last pinch distance to zero.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				this.lastPinchDistance = 0f;
				this.originalScale = this.currentImage.getScale();
			}

			if (event.getAction() == MotionEvent.ACTION_MOVE
					&& event.getPointerCount() == 2) {
				float xDistance = event.getX(0) - event.getX(1);
				float yDistance = event.getY(0) - event.getY(1);
				float distance = (float) Math.sqrt(xDistance * xDistance + yDistance
						* yDistance);
				pinching=true;
				
				handler.sendEmptyMessage(2);
				// The first two-finger move only records the baseline distance, so the zoom starts
				// from the scale at touch down.
				if (this.lastPinchDistance == 0f) {
					this.lastPinchDistance = distance;
				} else {
					// Example: a baseline of 200 px, now 300 px, with originalScale 1.0 gives a
					// scale of 1.5 and a zoom to 1.5.
					float scale = distance / this.lastPinchDistance;
					AppLog.log("value== "+distance+"  ,scale== "+scale+" ,originalScale== "+originalScale+"value== "+distance);
					if(scale!=1.0){
					// xDistance plus the second pointer's x equals the first pointer's x, so the
					// zoom centres on the first finger.
					currentImage.zoomTo(this.originalScale * scale,
							xDistance + event.getX(1), yDistance + event.getY(1));
				// Message 0 carries the new absolute scale as a Float.
				message.what = 0;
				message.obj = this.originalScale * scale;
				handler.sendMessage(message);		
					}
				}				
			}
		}
		return false;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// On finger lift the selected image is recentered on both axes before the gallery handles
		// the event.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			View selectedView = getSelectedView();
			if (selectedView instanceof MyImageView) {
				currentImage = (MyImageView) selectedView;
				currentImage.centerImage(true, true);
			}
		}
		return super.onTouchEvent(event);
	}

	public void setScaleOrTranslateListener(
			ScaleOrTranslateListener scaleOrTranslateListener) {
		this.scaleOrTranslateListener = scaleOrTranslateListener;
	}


     /**
      * Callbacks that report gestures to the host screen; ImageControl sends translate and scale
      * to the receiver and answers showDesktopWarning with a dialog.
      */
     public static interface ScaleOrTranslateListener{
    	 public void translate(float relateX,float relateY,float scale);
    	 public void onRefresh(Boolean pinching);
    	 public void scale(float relateX,float relateY,float scale);
    	 public void showDesktopWarning();
     }
     
}
