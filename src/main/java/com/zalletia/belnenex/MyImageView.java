/*
 * Image view that positions its bitmap with a matrix, combining a fixed base matrix with
 * suppMatrix, which holds user pan and zoom. zoomTo clamps the requested scale, scales suppMatrix
 * about a point and then calls centerImage, which shifts the image so it is centred when smaller
 * than the view or has no empty margin when larger. setImageBitmap and onSizeChanged both refit
 * the image to the view, so the view size and the image size must both be known before the fit
 * scale is meaningful. A tracked back press resets any zoom above 1 before the key reaches the
 * default handling.
 */
package com.zalletia.belnenex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class MyImageView extends AppCompatImageView{
	private Matrix baseMatrix = new Matrix();
    private Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    /**
     * Scratch array reused by getMatrixValueAt, so reads are not thread-safe and must stay on the
     * UI thread.
     */
    private final float[] matrixValues = new float[9];
    private Bitmap bitmap;
    private float fitScale;
    private int imageHeight;
    private int imageWidth;
    private int viewHeight;
    private int viewWidth;
	
	
	int lastPosition = -1;
	int currentPosition = -1;
	float maxScale = 8f;
	float minScale = 0.8f;
	private float getMatrixValue(Matrix matrix)
    {
        return getMatrixValueAt(matrix, 0);
    }
	/**
	 * Besides returning the value, this recomputes minScale on every read as half the width fit,
	 * e.g. view width 1080 and image width 2160 give 0.25.
	 */
	private float getMatrixValueAt(Matrix matrix, int index)
    {
        matrix.getValues(matrixValues);
        minScale = (viewWidth /  2f / imageWidth);
        return matrixValues[index];
    }
	
	public MyImageView(Context context) {
		super(context);
		// MATRIX scale type makes setImageMatrix control placement, so the zoom and pan code takes
		// effect.
		initScaleType();
	}

	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Reads only the x scale of suppMatrix, so the value is relative to the base matrix, not the
	 * on-screen size.
	 */
	float getScale()
    {
        return getMatrixValue(suppMatrix);
    }
	
	private void zoomToCenter(float scale)
    {
        zoomTo(scale, getWidth() / 2F, getHeight() / 2F);
    }

	private void updateFitScale()
    {
        // Fits the whole image inside the view, e.g. view 1080x1920 and image 2000x1000 give
        // min(0.54, 1.92) = 0.54.
        fitScale = Math.min((float)viewWidth / (float)imageWidth, (float)viewHeight / (float)imageHeight);
    }
	
	public int getImageHeight() {
		return imageHeight;
	}

	public int getImageWidth() {
		return imageWidth;
	}
	
	private void initScaleType()
    {
        setScaleType(android.widget.ImageView.ScaleType.MATRIX);
    }
	
	
	/**
	 * Starting tracking on the first back press makes event.isTracking() true in onKeyUp; repeats
	 * fall through to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
            event.startTracking();
        else
            return super.onKeyDown(keyCode, event);
        return true;
    }
	
	private Matrix getImageViewMatrix()
    {
        // Base is applied first and suppMatrix after it, so pan offsets and zoom centres are in
        // view pixels.
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }
	
	public void rotateImage(int degree){
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// Builds a rotated copy; passing it to setImageBitmap recycles the old bitmap, because it
		// is a different object, and refits using the swapped width and height.
		Bitmap rotateBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),  
	            bitmap.getHeight(), matrix, true);
		 setImageBitmap(rotateBmp);
	}
	public void translateImage(float diffX, float diffY) {
		suppMatrix.postTranslate(diffX, diffY);
        setImageMatrix(getImageViewMatrix());
	}

	
	/**
	 * Fraction of the displayed image lying past the left and top edges, e.g. left -300 with width
	 * 1200 gives 0.25. Needs a bitmap to be set.
	 */
	public float[] getRelativeOffset()
    {
        float offset[] = new float[2];
        Matrix matrix = getImageViewMatrix();
        RectF rectf = new RectF(0.0F, 0.0F, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(rectf);
        offset[0] = -rectf.left / rectf.width();
        offset[1] = -rectf.top / rectf.height();
        return offset;
    }
	
	public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled())
        {
            // Only a zoomed-in image consumes the back release; at scale 1 or below the key goes
            // to the default handling.
            float scale = getScale();
            if(scale > 1.0F)
            {
                zoomToCenter(1.0F);
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }
	
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		this.updateFitScale();
		// Refits on every size change, which also resets any user zoom and pan.
		this.zoomTo(this.fitScale, w / 2f, h / 2f);
	}
	
	 void centerImage(boolean horizontal, boolean vertical)
	    {
	        if(bitmap == null)
	            return;
	        Matrix matrix = getImageViewMatrix();
	        float deltaX = 0.0F;
	        float deltaY = 0.0F;
	        RectF rectf = new RectF(0.0F, 0.0F, bitmap.getWidth(), bitmap.getHeight());
	        matrix.mapRect(rectf);
	        float rectHeight = rectf.height();
	        float rectWidth = rectf.width();
	        if(vertical)
	        {
	            float height = getHeight();
	            // For the vertical axis: centre if shorter than the view, e.g. height 1000, image
	            // 600 at top 100 gives deltaY = 200 - 100 = 100; otherwise close a gap at the top,
	            // or else at the bottom.
	            if(rectHeight < height)
	                deltaY = (height - rectHeight) / 2F - rectf.top;
	            else
	            if(rectf.top > 0.0F)
	                deltaY = -rectf.top;
	            else
	            if(rectf.bottom < height)
	                deltaY = getHeight() - rectf.bottom;
	        }
	        if(horizontal)
	        {
	            float width = getWidth();
	            if(rectWidth < width)
	                deltaX = (width - rectWidth) / 2F - rectf.left;
	            else
	            if(rectf.left > 0.0F)
	                deltaX = -rectf.left;
	            else
	            if(rectf.right < width)
	                deltaX = getWidth() - rectf.right;
	        }
	        // translateImage already applies the matrix, so the following setImageMatrix sets the
	        // same matrix again.
	        translateImage(deltaX, deltaY);
	        setImageMatrix(getImageViewMatrix());
	    }
	
	void zoomTo(float scale, float centerX, float centerY)
    {
        // clamp the requested scale to [minScale, maxScale]
        if(scale > maxScale)
            scale = maxScale;
        else
        if(scale < minScale)
            scale = minScale;
        // Scaling by the ratio to the current scale lands exactly on the target, e.g. current 2
        // and target 1 give 0.5 about the given point.
        float ratio = scale / getScale();
        suppMatrix.postScale(ratio, ratio, centerX, centerY);
        setImageMatrix(getImageViewMatrix());
        centerImage(true, true);
    }
	
	public void setImageBitmap(Bitmap bitmap)
    {
		// The view owns its bitmap: the previous one is recycled, unless it is the one set again,
		// so it must not be drawn elsewhere afterwards.
		if(this.bitmap != null && this.bitmap != bitmap && !this.bitmap.isRecycled())
			 {
			     this.bitmap.recycle();
			 }
	    super.setImageBitmap(bitmap);
		this.bitmap = bitmap;
		// A null bitmap leaves the stored sizes and matrices unchanged.
		if(bitmap != null) {
			imageHeight = bitmap.getHeight();
			imageWidth = bitmap.getWidth();
			Log.d("miao", "setImageBitmap imageHeight=" + imageHeight + ",imagewidth=" + imageWidth);
			updateFitScale();
			zoomTo(fitScale, viewWidth / 2f, viewHeight / 2f);
			centerImage(true, true);
		}
    }
}
