/*
 * Lets each SwipeItemLayout row be dragged sideways to show or hide its menu. On a down it finds
 * the touched row, closes every other open row, and notes the row's offset. Once a move goes
 * sideways past the touch slop, it claims the gesture, cancels the list's and the row's own
 * handling, and drives the row from then on. On release the row settles open or closed.
 */
package com.sollabex.zja.smart.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * 条目为SwipeItemLayout的列表：横向拖动条目露出/收起删除菜单，按下时收起其它已展开的条目
 */
public class SwipeListView extends ListView {
    private float downX, downY;
    private int downScrollX;
    private SwipeItemLayout touchedItem;
    private boolean swiping;

    public SwipeListView(Context context) {
        super(context);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                // pointToPosition gives an adapter position, so subtracting the first visible one
                // gives the child index. A touch off any row falls outside the child range,
                // getChildAt returns null there, and touchedItem stays null.
                View touched = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
                touchedItem = touched instanceof SwipeItemLayout ? (SwipeItemLayout) touched : null;
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // The touched row is left as it is, so a drag can continue from its current
                    // offset.
                    if (child != touchedItem && child instanceof SwipeItemLayout && ((SwipeItemLayout) child).isOpen()) {
                        ((SwipeItemLayout) child).close();
                    }
                }
                if (touchedItem != null) {
                    // Drags are measured from this starting offset, so an already open row can be
                    // dragged shut.
                    downScrollX = touchedItem.getScrollX();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // A swipe starts only on a row, only past the system touch slop, and only when the
                // move is more sideways than vertical.
                if (!swiping && touchedItem != null && Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                        && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    swiping = true;
                    // This keeps an outer list such as ParentListView from intercepting the rest
                    // of the gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    //取消子视图和列表自身的点击/滚动
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    // The cancel goes through super so the row's press or click and any list
                    // scroll already under way are ended.
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    // Moving left makes dx negative and opens further. A row at 160 dragged 40 px
                    // right gets 120, which swipeTo then clamps.
                    touchedItem.swipeTo(downScrollX - (int) dx);
                    // The move is consumed without reaching the list.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    // Up and cancel both settle the row, which opens it if it is past half the
                    // menu width and closes it otherwise.
                    touchedItem.settle();
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
