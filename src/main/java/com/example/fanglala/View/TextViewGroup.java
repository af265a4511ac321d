/*
 * Arranges its children left to right in rows, starting a new row when the next child plus the gap
 * would go past the available width. onMeasure measures every child, groups the children into rows
 * and stores each row's height in two parallel lists. onLayout then places the children straight
 * from those lists, so it relies on a measure pass having filled them first. Horizontally, each
 * child takes its measured width plus margin. Vertically, each row takes its tallest child's
 * height plus margin.
 */
package com.example.fanglala.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class TextViewGroup extends ViewGroup{

    /**
     * Children grouped by row. Each onMeasure rebuilds this list and onLayout reads it; entry i
     * belongs with rowHeights entry i.
     */
    private List<List<View>> rows = new ArrayList<>();
    /**
     * Height of each row: the tallest child's measured height plus margin.
     */
    private List<Integer> rowHeights = new ArrayList<>();
    /**
     * Gap in pixels added after each child horizontally and under each row vertically.
     */
    private int margin = 20;
    public TextViewGroup(Context context) {
        this(context, null);
    }

    public TextViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only stores the gap. It takes effect on the next measure and layout pass, because no
     * relayout is requested here.
     */
    public void setMargin(int margin){
        this.margin = margin;
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The lists are cleared first because onMeasure can run several times per layout, and rows
        // would otherwise pile up.
        rows.clear();
        rowHeights.clear();

        int pDesiredWidth = 0;
        int pDesiredHeight = 0;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Width left for children after padding; this is the wrap limit.
        widthSize = widthSize - getPaddingLeft() - getPaddingRight();
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        heightSize += getPaddingTop() + getPaddingBottom();
        int cWidth = 0 - getPaddingLeft() - getPaddingRight();
        int cHeight = pDesiredHeight + getPaddingTop() + getPaddingBottom();

        {
            pDesiredWidth = cWidth;
            pDesiredHeight = cHeight;
            List<View> row = new ArrayList<>();

            int count = getChildCount();
            int rowWidth = 0;
            int rowHeight = 0;

            // Example with widthSize 300 and margin 20, and children 100, 120 and 90 wide:
            // rowWidth goes 120, then 260, then 260+110=370, which exceeds 300, so the third child
            // starts a new row with rowWidth 110.
            for(int i=0; i<count; i++) {
                View child = getChildAt(i);
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                //此处分别为childView的宽度和高度，方便换行。
                int cWidthSize = child.getMeasuredWidth() + 0 + margin;
                int cHeightSize = child.getMeasuredHeight() + 0 + margin;

                //加上该childView的宽度后超过一行时换行
                if (rowWidth + cWidthSize > widthSize) {
                    pDesiredWidth = Math.max(rowWidth,widthSize);
                    pDesiredHeight += rowHeight;
                    rowHeights.add(rowHeight);
                    rows.add(row);
                    //行清零
                    row = new ArrayList<>();
                    row.add(child);
                    rowWidth = cWidthSize;
                    rowHeight = cHeightSize;
                } else {
                    rowHeight = Math.max(rowHeight, cHeightSize);
                    row.add(child);
                    rowWidth += cWidthSize;
                    pDesiredWidth = Math.max(rowWidth,widthSize);
                }
                //最后一行
                if(i == count -1) {
                    rows.add(row);
                    pDesiredWidth = Math.max(cWidthSize,pDesiredWidth);
                    pDesiredHeight += rowHeight;
                    rowHeights.add(rowHeight);
                }
            }
        }
        // The parent's sizes are used only when both modes are EXACTLY; otherwise the computed
        // totals are kept.
        if(widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY){
            pDesiredWidth = widthSize;
            pDesiredHeight = heightSize;
        }

        setMeasuredDimension(pDesiredWidth, pDesiredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int currentX = getPaddingLeft();
        int currentY = getPaddingTop();
        for(int i=0,count = rows.size();i<count;i++) {
            int cHeightSize = rowHeights.get(i);
            List<View> row = rows.get(i);
            for(int j=0,size = row.size();j<size;j++){
                View child = row.get(j);
                // Each child gets exactly its measured size; margin affects only the spacing
                // between children.
                int cl = currentX, cr = cl + child.getMeasuredWidth(),ct = currentY,cb = ct + child.getMeasuredHeight();
                child.layout(cl,ct,cr,cb);
                currentX += child.getMeasuredWidth() + 0 + margin;
            }
            currentX = getPaddingLeft();
            // Moves down by the stored row height, which already includes margin.
            currentY += cHeightSize;
        }
    }

    /**
     * layout_margin values in these params are never read, because spacing comes only from the
     * margin field.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }
}
