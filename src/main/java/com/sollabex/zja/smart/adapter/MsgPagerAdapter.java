/*
 * Serves the root views of a list of BasePager objects as pager pages. Each page's key is that
 * view itself: it is added to the container when needed and removed when dropped, so the pager
 * objects themselves are never handed to the pager.
 */
package com.sollabex.zja.smart.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.sollabex.zja.smart.pager.BasePager;

import java.util.ArrayList;

/**
 * 消息/文件页面适配器: one page per pager's root view.
 */
public class MsgPagerAdapter extends PagerAdapter {
    private ArrayList<BasePager> pages;

    public MsgPagerAdapter(ArrayList<BasePager> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity works as the check because instantiateItem returns the view it added.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Each pager's view field must already be built when the pager asks for its page.
        View view = pages.get(position).view;
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
