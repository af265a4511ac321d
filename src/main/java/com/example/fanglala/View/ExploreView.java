/*
 * Frame layout that places its first child centred on a point set through setCenter, in this
 * view's own coordinates, keeping the child's measured size.
 */
package com.example.fanglala.View;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class ExploreView extends FrameLayout {
    Context context;
    private int centerX;
    private int centerY;
    public ExploreView(Context context) {
        super(context);
        this.context = context;
    }

    public void setCenter(int centerX, int centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
        // A new centre needs a layout pass to move the child.
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Only the first child is positioned here. Example: centre x 100 and width 41 give left
        // 79.5 and right 120.5, cut to 79 and 120.
        View child = getChildAt(0);

        if (child != null && child.getVisibility() != GONE) {

            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            float childLeft = centerX - width / 2.0f;
            float childTop = centerY - height / 2.0f;
            float childRight = centerX + width / 2.0f;
            float childBottom = centerY + height / 2.0f;
            child.layout((int)childLeft, (int)childTop, (int)childRight, (int)childBottom);
        }

    }
}
