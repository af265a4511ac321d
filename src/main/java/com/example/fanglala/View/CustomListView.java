/*
 * List view meant to sit two levels below a vertical ScrollView: it claims touch gestures while it
 * can still scroll in the finger's direction and hands them back to that grandparent once it
 * reaches its top or bottom.
 */
package com.example.fanglala.View;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class CustomListView extends ListView {
    private float lastY;//记录上次触点的纵坐标
    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * canScrollList needs API 19, hence the target annotation.
     */
    @Override
    @TargetApi(19)
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {  // 当手指按下时，让父元素scrollView不再拦截触碰事件
            getParent().getParent().requestDisallowInterceptTouchEvent(true); // ListView的父元素是LinearLayout，父元素的父元素是ScrollView
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (lastY > ev.getY()) { // 向上滑动
                // 当且仅当列表能向上滑动时，让父元素scrollView在当前事件被列表消费时不会再拦截
                if (!canScrollList(1)) {
                    // The finger moves up but the list already shows its last rows, so the
                    // grandparent may intercept again; returning false without updating lastY lets
                    // the outer scroll view take over the gesture.
                    getParent().getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
            } else if (ev.getY() > lastY) { // 向下滑动
                // 当且仅当列表能向下滑动时，让父元素scrollView在当前事件被列表消费时不会再拦截
                if (!canScrollList(-1)) {
                    // Mirror case at the list's top while the finger moves down.
                    getParent().getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
            }
        }
        // Only events that reach super update lastY, so each MOVE is compared with the last event
        // the list handled.
        lastY = ev.getY();
        return super.dispatchTouchEvent(ev);
    }
}
