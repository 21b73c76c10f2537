// Stand-in for the LoopingViewPager library (not served here): a ViewPager that
// loops over a LoopingPagerAdapter, reports the real list index to an indicator
// listener and can scroll to the next page every 5 seconds.
package com.asksira.loopingviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class LoopingViewPager extends ViewPager {

    public interface IndicatorPageChangeListener {
        void onIndicatorProgress(int selectingPosition, float progress);

        void onIndicatorPageChange(int newIndicatorPosition);
    }

    /**
     * The interval is fixed, and the constructor reads nothing from attrs. Layout settings for
     * looping, auto-scroll or its interval therefore have no effect here, whereas the library
     * reads them. Scrolling starts only through resumeAutoScroll.
     */
    private static final long AUTO_SCROLL_INTERVAL_MS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (autoScrolling && adapter != null && adapter.getCount() > 1) {
                int next = getCurrentItem() + 1;
                setCurrentItem(next < adapter.getCount() ? next : 0, true);
            }
            if (autoScrolling) {
                handler.postDelayed(this, AUTO_SCROLL_INTERVAL_MS);
            }
        }
    };
    private IndicatorPageChangeListener indicatorPageChangeListener;
    private boolean autoScrolling;

    public LoopingViewPager(Context context) {
        this(context, null);
    }

    public LoopingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (indicatorPageChangeListener != null && getListCount() > 0) {
                    int selecting = positionOffset > 0f ? position + 1 : position;
                    indicatorPageChangeListener.onIndicatorProgress(
                            toListPosition(selecting), positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (indicatorPageChangeListener != null && getListCount() > 0) {
                    indicatorPageChangeListener.onIndicatorPageChange(toListPosition(position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state != SCROLL_STATE_IDLE || !isLooping()) {
                    return;
                }
                int count = getAdapter().getCount();
                int current = getCurrentItem();
                if (current == 0) {
                    setCurrentItem(count - 2, false);
                } else if (current == count - 1) {
                    setCurrentItem(1, false);
                }
            }
        });
    }

    public void setIndicatorPageChangeListener(IndicatorPageChangeListener listener) {
        this.indicatorPageChangeListener = listener;
    }

    public void pauseAutoScroll() {
        autoScrolling = false;
        handler.removeCallbacks(autoScrollTask);
    }

    public void resumeAutoScroll() {
        handler.removeCallbacks(autoScrollTask);
        autoScrolling = true;
        handler.postDelayed(autoScrollTask, AUTO_SCROLL_INTERVAL_MS);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (isLooping()) {
            setCurrentItem(1, false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(autoScrollTask);
        super.onDetachedFromWindow();
    }

    private boolean isLooping() {
        PagerAdapter adapter = getAdapter();
        return adapter instanceof LoopingPagerAdapter
                && ((LoopingPagerAdapter<?>) adapter).isInfinite()
                && ((LoopingPagerAdapter<?>) adapter).getListCount() > 1;
    }

    private int getListCount() {
        PagerAdapter adapter = getAdapter();
        if (adapter instanceof LoopingPagerAdapter) {
            return ((LoopingPagerAdapter<?>) adapter).getListCount();
        }
        return adapter != null ? adapter.getCount() : 0;
    }

    /** Maps an adapter position to the real list index (0..n-1). */
    private int toListPosition(int position) {
        int listCount = getListCount();
        if (listCount == 0) {
            return 0;
        }
        int index = isLooping() ? position - 1 : position;
        return ((index % listCount) + listCount) % listCount;
    }
}
