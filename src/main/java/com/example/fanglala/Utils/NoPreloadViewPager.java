/*
 * Extends ViewPager with a slide flag that both touch hooks check. When the flag is false, the
 * pager neither intercepts nor handles touches, so swipes do nothing and pages change only through
 * code. setOnPageChangeListener wraps the caller's listener in a ViewPager.OnPageChangeListener
 * forwarder and keeps that forwarder so the next call can detach it. This keeps at most one
 * listener set through this method attached at a time.
 */
package com.example.fanglala.Utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The pager of the house-resources tab: a ViewPager whose swiping can be turned off (pages then
 * change only through setCurrentItem) and that reports page changes to one listener of its own type.
 */
public class NoPreloadViewPager extends ViewPager {
    /**
     * True by default, so swiping works until setSlide(false) is called.
     */
    private boolean slide = true;
    private ViewPager.OnPageChangeListener forwarder;

    public interface OnPageChangeListener {
        void onPageSelected(int position);

        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageScrollStateChanged(int state);
    }

    public NoPreloadViewPager(Context context) {
        super(context);
    }

    public NoPreloadViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSlide(boolean slide) {
        this.slide = slide;
    }

    /** Replaces the listener set before; null removes it. */
    public void setOnPageChangeListener(final OnPageChangeListener listener) {
        // The previous wrapper is detached first; without this, each call would add another
        // wrapper and old listeners would keep firing.
        if (forwarder != null) {
            removeOnPageChangeListener(forwarder);
            forwarder = null;
        }
        if (listener == null) {
            return;
        }
        forwarder = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                listener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                listener.onPageScrollStateChanged(state);
            }
        };
        addOnPageChangeListener(forwarder);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Short-circuits: with slide false, super is never called, so no drag is ever started.
        return slide && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return slide && super.onTouchEvent(event);
    }
}
