// Stand-in for the PhotoView library (not served here): an image view (no
// zooming) that reports taps outside the displayed drawable.
package com.github.chrisbanes.photoview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * This view has no pinch or double-tap zoom, unlike the library's PhotoView. The only gesture it
 * handles itself is a tap outside the drawable.
 */
public class PhotoView extends AppCompatImageView {

    private final int touchSlop;
    private OnOutsidePhotoTapListener outsidePhotoTapListener;
    private float downX;
    private float downY;
    private boolean tapCandidate;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnOutsidePhotoTapListener(OnOutsidePhotoTapListener listener) {
        this.outsidePhotoTapListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tapCandidate = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tapCandidate && !withinSlop(event)) {
                    tapCandidate = false;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (tapCandidate && withinSlop(event)) {
                    tapCandidate = false;
                    if (outsidePhotoTapListener != null
                            && !displayRect().contains(event.getX(), event.getY())) {
                        outsidePhotoTapListener.onOutsidePhotoTap(this);
                    }
                    return true;
                }
                tapCandidate = false;
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_CANCEL:
                tapCandidate = false;
                return super.onTouchEvent(event);
            default:
                return super.onTouchEvent(event);
        }
    }

    private boolean withinSlop(MotionEvent event) {
        return Math.abs(event.getX() - downX) <= touchSlop
                && Math.abs(event.getY() - downY) <= touchSlop;
    }

    /** The drawable's rectangle in view coordinates; empty when there is no drawable. */
    private RectF displayRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return new RectF();
        }
        RectF rect = new RectF(drawable.getBounds());
        Matrix matrix = getImageMatrix();
        if (matrix != null) {
            matrix.mapRect(rect);
        }
        rect.offset(getPaddingLeft(), getPaddingTop());
        return rect;
    }
}
