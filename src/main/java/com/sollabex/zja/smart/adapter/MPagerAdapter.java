/*
 * Serves a fixed list of ImageViews as pager pages. Each page's key is the view itself: it is
 * added to the container when the pager needs it and removed when the pager drops it.
 */
package com.sollabex.zja.smart.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * 引导页适配器: one page per image view.
 */
public class MPagerAdapter extends PagerAdapter {
    private ArrayList<ImageView> imageViews;

    public MPagerAdapter(ArrayList<ImageView> imageViews) {
        this.imageViews = imageViews;
    }

    @Override
    public int getCount() {
        return imageViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Comparing identity works because instantiateItem returns the same view it added.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = imageViews.get(position);
        // A view can have only one parent, so a page has to be destroyed before the same image is
        // placed again.
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
