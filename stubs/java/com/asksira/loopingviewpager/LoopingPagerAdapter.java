// Stand-in for the LoopingViewPager library (not served here): a pager adapter
// that, when infinite, adds a fake copy of the last item before the first and
// of the first item after the last.
package com.asksira.loopingviewpager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public abstract class LoopingPagerAdapter<T> extends PagerAdapter {

    protected final Context context;
    protected final ArrayList<T> itemList;
    private final boolean isInfinite;

    public LoopingPagerAdapter(Context context, ArrayList<T> itemList, boolean isInfinite) {
        this.context = context;
        this.itemList = itemList != null ? itemList : new ArrayList<>();
        this.isInfinite = isInfinite;
    }

    protected abstract View inflateView(int viewType, ViewGroup container, int listPosition);

    protected abstract void bindView(View convertView, int listPosition, int viewType);

    public boolean isInfinite() {
        return isInfinite;
    }

    public int getListCount() {
        return itemList.size();
    }

    private boolean looping() {
        return isInfinite && itemList.size() > 1;
    }

    private int toListPosition(int position) {
        if (!looping()) {
            return position;
        }
        int size = itemList.size();
        if (position == 0) {
            return size - 1;
        }
        if (position == size + 1) {
            return 0;
        }
        return position - 1;
    }

    @Override
    public int getCount() {
        int size = itemList.size();
        return looping() ? size + 2 : size;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int listPosition = toListPosition(position);
        // Every page gets a newly inflated view of type 0, whereas the library takes the type from
        // getItemViewType and reuses views of destroyed pages.
        View view = inflateView(0, container, listPosition);
        bindView(view, listPosition, 0);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
