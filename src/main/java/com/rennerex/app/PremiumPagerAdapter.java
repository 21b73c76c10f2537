/*
 * Supplies the pages of a looping premium pager, each showing an image, a title and a subtitle
 * taken from a PremiumItem. The base adapter calls inflateView to create a page and bindView to
 * fill it for a list position.
 */
package com.rennerex.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.asksira.loopingviewpager.LoopingPagerAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PremiumPagerAdapter extends LoopingPagerAdapter<PremiumItem> {
    private ArrayList<PremiumItem> pages = new ArrayList<PremiumItem>();
    private Context context;
    /**
     * These fields are overwritten on every bind, so they only point at the views of the page
     * bound last.
     */
    ImageView pageImage;
    TextView titleText;
    TextView subtitleText;

    public PremiumPagerAdapter(Context context, ArrayList<PremiumItem> pages, boolean isInfinite) {
        super(context, pages, isInfinite);
        this.context = context;
        this.pages = pages;
    }

    @Override
    protected View inflateView(int viewType, ViewGroup container, int listPosition) {
        return LayoutInflater.from(context).inflate(R.layout.activity_premium_page, container, false);
    }

    @Override
    protected void bindView(View convertView, int position, int viewType) {
        pageImage = convertView.findViewById(R.id.premium_page_image);
        titleText = convertView.findViewById(R.id.premium_page_title);
        subtitleText = convertView.findViewById(R.id.premium_page_subtitle);
        titleText.setText(pages.get(position).title);
        subtitleText.setText(pages.get(position).subtitle);
        // The fit call scales the image to the measured size of the view before it is drawn into
        // it.
        Picasso.get().load(pages.get(position).image).fit().into(pageImage);
    }
}
