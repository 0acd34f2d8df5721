/*
 * Places a content view at full width with a menu view just past its right edge, and shows the
 * menu by scrolling the whole layout left. While a finger drags, swipeTo sets the scroll directly.
 * Release, open and close animate it with one of two Scrollers, and computeScroll keeps applying
 * the running one until it ends. The menu's measured width is the fully open offset, so open and
 * swipeTo need a measured menu.
 */
package com.sollabex.zja.smart.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * 列表条目：内容视图右侧藏着菜单视图（如删除按钮），由SwipeListView拖动展开或收起
 */
public class SwipeItemLayout extends ViewGroup {

    private final View contentView;
    private final View menuView;
    /**
     * Two scrollers let opening and closing use different interpolators.
     */
    private final Scroller closeScroller;
    private final Scroller openScroller;

    public SwipeItemLayout(View contentView, View menuView, Interpolator closeInterpolator, Interpolator openInterpolator) {
        super(contentView.getContext());
        this.contentView = contentView;
        this.menuView = menuView;
        closeScroller = new Scroller(getContext(), closeInterpolator);
        openScroller = new Scroller(getContext(), openInterpolator);
        addView(contentView);
        addView(menuView);
    }

    public boolean isOpen() {
        // Any offset above 0 counts as open, even partway through a drag.
        return getScrollX() > 0;
    }

    public void open() {
        smoothScrollTo(openScroller, menuView.getMeasuredWidth());
    }

    public void close() {
        smoothScrollTo(closeScroller, 0);
    }

    /** 跟随手指拖动，限定在0到菜单宽度之间 */
    void swipeTo(int x) {
        // With a 160 px menu, 200 becomes 160 and -30 becomes 0.
        scrollTo(Math.max(0, Math.min(x, menuView.getMeasuredWidth())), 0);
    }

    /** 松手后拖过一半菜单宽度则展开，否则收起 */
    void settle() {
        // Exactly half closes: with a 160 px menu, 80 closes and 81 opens.
        if (getScrollX() > menuView.getMeasuredWidth() / 2) {
            open();
        } else {
            close();
        }
    }

    private void smoothScrollTo(Scroller scroller, int x) {
        // Stopping both first leaves only the new animation driving the scroll.
        closeScroller.forceFinished(true);
        openScroller.forceFinished(true);
        // The animation starts from the current offset, so one cut off halfway carries on from
        // there, and each lasts 250 ms.
        scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, 250);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Open is tried first, but smoothScrollTo stops both, so at most one is running.
        Scroller scroller = openScroller.computeScrollOffset() ? openScroller
                : closeScroller.computeScrollOffset() ? closeScroller : null;
        if (scroller != null) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The content gets the parent's width spec and its natural height. The menu then gets its
        // natural width and is forced to that same height.
        contentView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = contentView.getMeasuredHeight();
        menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // The layout's size is the content's alone, so the menu stays outside the bounds until it
        // is scrolled in.
        setMeasuredDimension(contentView.getMeasuredWidth(), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = contentView.getMeasuredWidth();
        contentView.layout(0, 0, width, contentView.getMeasuredHeight());
        menuView.layout(width, 0, width + menuView.getMeasuredWidth(), menuView.getMeasuredHeight());
    }
}
