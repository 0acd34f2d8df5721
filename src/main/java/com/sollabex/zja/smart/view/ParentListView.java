/*
 * Keeps this list from taking horizontal drags away from its rows. It records where each touch
 * went down. On a move that has gone further sideways than up or down from that point, it declines
 * to intercept, so the child keeps the gesture. Every other case falls back to ListView's own
 * rule.
 */
package com.sollabex.zja.smart.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 外层列表：横向滑动不拦截，交给条目内嵌套的SwipeListView处理
 */
public class ParentListView extends ListView {
    private float downX, downY;

    public ParentListView(Context context) {
        super(context);
    }

    public ParentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParentListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Equal distances count as vertical, so a move 10 px right and 10 px down still
                // lets the list decide.
                if (Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
