package com.zalletia.escreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jcast.client.R;
import com.zalletia.belnenex.tvremote.RemoteController;
import com.zalletia.belnenex.tvremote.RemoteMainActivity;

/**
 * The pro panel's drawing layer: draws the finger's strokes in the chosen colour and size (or
 * erases), and sends each stroke point to the box as a touch at the matching point of its screen.
 */
public class Paintview extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.DITHER_FLAG);
    private final Path path = new Path();
    private Bitmap bitmap;
    private Canvas canvas;
    private int color = Color.RED;
    private float size;
    private boolean eraser;
    private float lastX;
    private float lastY;

    public Paintview(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The pen dialog shows medium as chosen until another size is picked.
        setPenSize(R.id.bsb_back_size_02);
    }

    public void setEraser(boolean eraser) {
        this.eraser = eraser;
        applyPaint();
    }

    /** Removes every stroke. */
    public void clear() {
        path.reset();
        if (bitmap != null)
            bitmap.eraseColor(Color.TRANSPARENT);
        invalidate();
    }

    /** Removes every stroke and leaves the eraser. */
    public void reset() {
        setEraser(false);
        clear();
    }

    /** Takes the colour of a pen dialog view (bcb_back_color_*). */
    public void setPenColor(int viewId) {
        if (viewId == R.id.bcb_back_color_11) color = Color.RED;
        else if (viewId == R.id.bcb_back_color_12) color = Color.YELLOW;
        else if (viewId == R.id.bcb_back_color_13) color = Color.GREEN;
        else if (viewId == R.id.bcb_back_color_14) color = Color.BLUE;
        else if (viewId == R.id.bcb_back_color_15) color = Color.BLACK;
        else if (viewId == R.id.bcb_back_color_16) color = Color.WHITE;
        setEraser(false);
    }

    /** Takes the size of a pen dialog view (bsb_back_size_*). */
    public void setPenSize(int viewId) {
        float density = getResources().getDisplayMetrics().density;
        if (viewId == R.id.bsb_back_size_01) size = 2f * density;
        else if (viewId == R.id.bsb_back_size_02) size = 4f * density;
        else if (viewId == R.id.bsb_back_size_03) size = 8f * density;
        applyPaint();
    }

    private void applyPaint() {
        if (eraser) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            paint.setStrokeWidth(size * 4);
        } else {
            paint.setXfermode(null);
            paint.setColor(color);
            paint.setStrokeWidth(size);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        if (bitmap != null)
            c.drawBitmap(bitmap, 0, 0, bitmapPaint);
        if (!eraser)
            c.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path.reset();
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                if (eraser && canvas != null)
                    canvas.drawPath(path, paint);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                if (canvas != null)
                    canvas.drawPath(path, paint);
                path.reset();
                break;
            default:
                return true;
        }
        invalidate();
        sendToBox(event, x, y);
        return true;
    }

    /**
     * Maps the point through the frame rectangle that ScaleTouchListener uses for touches: the
     * box's picture fills the view's width and is centred between bars above and below it.
     */
    private void sendToBox(MotionEvent event, float x, float y) {
        RemoteMainActivity activity = RemoteMainActivity.getInstance();
        RemoteController controller = RemoteMainActivity.controller;
        if (activity == null || controller == null || getWidth() <= 0 || getHeight() <= 0)
            return;
        Bitmap frame = activity.screenBitmap;
        int frameHeight = getHeight();
        if (frame != null && frame.getWidth() > 0 && frame.getHeight() > 0)
            frameHeight = frame.getHeight() * getWidth() / frame.getWidth();
        int top = (getHeight() - frameHeight) / 2;
        activity.sendTouchEvent(event, (int) (x * controller.boxWidth() / getWidth()),
                (int) ((y - top) * controller.boxHeight() / frameHeight));
    }
}
