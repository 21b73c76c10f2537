// Stand-in for the PageIndicatorView library (not served here): a row of small
// circles, the selected one drawn opaque and the others semi-transparent.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicatorView extends View {

    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotSize;
    private final float gap;
    private int count;
    private int selection;

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    /**
     * Attributes are not read: dots are always 8dp with 8dp gaps, white when selected and
     * half-transparent white otherwise, with no animation. In the library, sizes, colours and
     * animation come from XML attributes.
     */
    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        dotSize = 8 * density;
        gap = 8 * density;
        selectedPaint.setColor(Color.WHITE);
        unselectedPaint.setColor(0x80FFFFFF);
    }

    public void setCount(int count) {
        this.count = Math.max(0, count);
        if (selection >= this.count) {
            selection = Math.max(0, this.count - 1);
        }
        requestLayout();
        invalidate();
    }

    public int getCount() {
        return count;
    }

    public void setSelection(int selection) {
        if (selection >= 0 && selection < count) {
            this.selection = selection;
            invalidate();
        }
    }

    public int getSelection() {
        return selection;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int contentWidth = count > 0 ? (int) (count * dotSize + (count - 1) * gap) : 0;
        int width = contentWidth + getPaddingLeft() + getPaddingRight();
        int height = (int) (16 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count <= 0) {
            return;
        }
        float contentWidth = count * dotSize + (count - 1) * gap;
        float left = getPaddingLeft()
                + (getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth) / 2f;
        float centerY = getPaddingTop()
                + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = dotSize / 2f;
        for (int i = 0; i < count; i++) {
            float centerX = left + i * (dotSize + gap) + radius;
            canvas.drawCircle(centerX, centerY, radius,
                    i == selection ? selectedPaint : unselectedPaint);
        }
    }
}
