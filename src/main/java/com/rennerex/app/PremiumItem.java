package com.rennerex.app;

/**
 * One page of the premium pager: a title, a subtitle and an image resource.
 */
public class PremiumItem {
    public String title;
    public String subtitle;
    public int image;

    public PremiumItem(String title, String subtitle, int image) {
        this.title = title;
        this.subtitle = subtitle;
        this.image = image;
    }
}
