/*
 * Keeps one Matrix as the image transform. fitImage resets it whenever the image or the view size
 * changes, pinches scale it around the fingers' focus, and one-finger drags translate it. After
 * each change fixTranslation maps the image bounds through the matrix and moves them so that a
 * span narrower than the view is centred and a wider one fills it. scale records the zoom relative
 * to the fit, so drags and horizontal scrolling work only above 1.
 */
package com.elnemex.components;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its image inside itself, then lets the user zoom it with two fingers (1x to
 * MAX_SCALE) and drag it while zoomed. The image never leaves an empty border on a side it covers.
 * While the image can still move sideways, canScrollHorizontally says so, and a ViewPager around it
 * leaves the drag to this view.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /** Zoom relative to the fitted image. */
    private float scale = 1f;
    private float lastX, lastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The new zoom is clamped to 1..MAX_SCALE and only the ratio is applied. At scale
                // 3.5, a pinch factor of 1.5 gives next 4 and factor 4/3.5 ≈ 1.14.
                float next = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                float factor = next / scale;
                scale = next;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                // Scaling around an off-centre focus can open a gap at an edge; fixTranslation
                // pulls the image back.
                fixTranslation();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Centres the whole image in the view at the largest size that fits, and resets the zoom. */
    private void fitImage() {
        Drawable d = getDrawable();
        // Skips while the view is unmeasured or the drawable has no intrinsic size, as a colour
        // drawable does; onSizeChanged calls this again once the view has its size.
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        // The fitted size becomes the reference for scale, so any earlier zoom is forgotten.
        scale = 1f;
        setImageMatrix(matrix);
    }

    /** The image's bounds on screen, or null without an image. */
    private RectF imageRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        return r;
    }

    private void fixTranslation() {
        RectF r = imageRect();
        if (r != null) {
            matrix.postTranslate(offset(r.left, r.right, getWidth()), offset(r.top, r.bottom, getHeight()));
            setImageMatrix(matrix);
        }
    }

    /**
     * How far to move the span [start, end]: centred when it is shorter than size, otherwise so
     * that it covers 0..size.
     */
    private static float offset(float start, float end, float size) {
        // A span shorter than the view is centred. Example: the span 50..350 (300 wide) in a
        // 400-wide view moves by (400-300)/2-50 = 0.
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        // A wider span with a gap on its left is shifted left by that gap: start 20 gives -20.
        if (start > 0) {
            return -start;
        }
        // Otherwise a gap on the right is closed: end 380 in a view of 400 gives +20, and no gap
        // gives 0.
        return end < size ? size - end : 0;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF r = imageRect();
        if (r == null || scale <= 1f) {
            return false;
        }
        // The one-pixel slack keeps float rounding from reporting room that isn't there, so a
        // surrounding pager takes the swipe once an edge is reached.
        return direction < 0 ? r.left < -1 : r.right > getWidth() + 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // A drag moves the image only while it is zoomed and no pinch is running, by the
                // distance from the last recorded point.
                if (!scaleDetector.isInProgress() && scale > 1f) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    fixTranslation();
                }
                // fall through
            case MotionEvent.ACTION_DOWN:
                // Both DOWN and MOVE record the point that the next move is measured from.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Pointer 0 may be the finger lifted: go on from one that stays.
                int i = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(i);
                lastY = event.getY(i);
                break;
        }
        // Every event is consumed, so the detector and the drag logic see the whole gesture.
        return true;
    }
}
