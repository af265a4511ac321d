/*
 * A vertical wheel picker that draws a list of strings, scaling and fading each row by its
 * distance from the centre, and lets the user drag, fling or tap to change the selection. Touch
 * and scroller motion accumulate in scrollOffset; updateScrollIndex turns the whole rows in it
 * into scrollIndexDelta and reports index changes, while settleScroll rounds to the nearest row,
 * commits selectedIndex and resets all offsets to zero. onDraw reads these fields to place rows,
 * and computeScroll feeds Scroller positions from flings and programmatic scrolls back into the
 * same path. In recycle mode indices wrap around the list ends; otherwise scrolling stops at the
 * first or last item.
 */
package com.example.fanglala.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.example.fanglala.R;

import java.util.ArrayList;

public class AgentLocationEasyPickerView extends View {
    private ArrayList<String> dataList = new ArrayList<>();

    private Scroller scroller;
    private VelocityTracker velocityTracker;
    private OnScrollChangedListener scrollListener;

    private Paint.FontMetrics fontMetrics;
    private TextPaint textPaint;
    private int textSize;
    private int textColor;
    private int itemHeight;
    private int itemPadding;
    private int visibleCount;

    private int maxFlingVelocity;
    private int minFlingVelocity;
    private int touchSlop;

    private float touchDownY;
    private float maxTextWidth;
    private float maxScale;
    private float minAlpha;
    private float alignOffset;
    /**
     * Pixel displacement of the content since the last settle; positive moves rows down and brings
     * earlier items to the centre.
     */
    private float scrollOffset;
    /**
     * Drag offset at release, so a fling continues from where the finger left the content instead
     * of jumping back to zero.
     */
    private float flingBase;

    /**
     * Whole rows contained in scrollOffset, truncated toward zero; the centred item is
     * selectedIndex minus this value.
     */
    private int scrollIndexDelta;
    private int selectedIndex;
    private int centerX, centerY;
    private int contentWidth, contentHeight;

    private boolean recycleMode;
    private boolean hasMoved = false;


    public AgentLocationEasyPickerView(Context context) {
        this(context, null);
    }

    public AgentLocationEasyPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AgentLocationEasyPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Styleable indices of the EasyPickerView attributes
        TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EasyPickerView, defStyleAttr, 0);
        textSize = arr.getDimensionPixelSize(6,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        textColor = arr.getColor(2, Color.BLACK);
        itemPadding = arr.getDimensionPixelSize(5,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
        maxScale = arr.getFloat(3, 1.5f);
        minAlpha = arr.getFloat(4, 0.4f);
        recycleMode = arr.getBoolean(1, false);
        visibleCount = arr.getInteger(0, 3);
        arr.recycle();

        textPaint = new TextPaint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        fontMetrics = textPaint.getFontMetrics();
        // One row's height is taken at the base text size; itemPadding is added on top wherever
        // row spacing is computed.
        itemHeight = (int) (fontMetrics.bottom - fontMetrics.top);

        scroller = new Scroller(context);
        minFlingVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
        maxFlingVelocity = ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity();
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Width allows for the widest text at maxScale, since the centred row is drawn enlarged.
        contentWidth = (int) (maxTextWidth * maxScale + getPaddingLeft() + getPaddingRight());
        if (widthMode != MeasureSpec.EXACTLY) {
            width = contentWidth;
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Height fits visibleCount rows, each with its padding; centerX and centerY then use the
        // final measured size, so the content stays centred when the size is EXACTLY imposed.
        contentHeight = itemHeight * visibleCount + itemPadding * visibleCount;
        if (heightMode != MeasureSpec.EXACTLY) {
            height = contentHeight + getPaddingTop() + getPaddingBottom();
        }

        centerX = width / 2;
        centerY = height / 2;
        setMeasuredDimension(width, height);
    }

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Stops the parent from intercepting the gesture, so vertical drags reach this view rather
		// than a scrolling container.
		getParent().requestDisallowInterceptTouchEvent(true);
		return super.dispatchTouchEvent(ev);
	}

	@Override
    public boolean onTouchEvent(MotionEvent event) {
        trackVelocity(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touching during a fling stops it and snaps to the nearest row, so the new drag
                // starts from an aligned state.
                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                    settleScroll();
                }
                touchDownY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Offset is always measured from the down point; hasMoved latches once the drag
                // passes touchSlop and stays set until ACTION_UP.
                scrollOffset = event.getY() - touchDownY;
                if (hasMoved || Math.abs(scrollOffset) > touchSlop) {
                    hasMoved = true;
                    updateScrollIndex();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Release velocity is damped to two thirds before deciding between a fling and an
                // immediate snap.
                int scrollYVelocity = getScrollYVelocity() * 2 / 3;
                if (Math.abs(scrollYVelocity) > minFlingVelocity) {
                    flingBase = scrollOffset;
                    // The fling starts at 0 and has no vertical bounds; computeScroll adds
                    // flingBase, and updateScrollIndex enforces the list ends when recycle mode is
                    // off.
                    scroller.fling(0, 0, 0, scrollYVelocity, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
                    invalidate();
                } else {
                    settleScroll();
                }

                // A tap without a drag steps back one item in the upper third and forward one in
                // the lower third; the middle does nothing. The thirds are measured against
                // contentHeight, from the top of the centred content.
                if (!hasMoved) {
                    float tapY = touchDownY - (centerY - contentHeight / 2);
                    if (tapY < contentHeight / 3) {
                        smoothScrollByOffset(-1);
                    } else if (tapY > contentHeight * 2 / 3) {
                        smoothScrollByOffset(1);
                    }
                }
                hasMoved = false;
                releaseVelocityTracker();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (dataList == null || dataList.size() <= 0) {
            return;
        }

        canvas.clipRect(centerX - contentWidth / 2, centerY - contentHeight / 2, centerX + contentWidth / 2, centerY + contentHeight / 2);
        int listSize = dataList.size();
        int interHeight = itemHeight + itemPadding;
        // One extra row is drawn beyond each half of the visible count, so rows partly scrolled in
        // at the edges appear; clipRect trims them to the content area.
        for (int i = -(visibleCount / 2 + 1); i <= (visibleCount / 2 + 1); i++) {
            int dataIndex = selectedIndex - scrollIndexDelta + i;
            if (recycleMode) {
                if (dataIndex < 0) {
                    dataIndex += 1;
                    // Wraps negative indices: with 5 items, -1 becomes 0 then 5 + 0 - 1 = 4, and
                    // -6 becomes -5 then 5 + 0 - 1 = 4.
                    dataIndex = dataList.size() + (dataIndex % dataList.size()) - 1;
                } else if (dataIndex > dataList.size() - 1) {
                    dataIndex = dataIndex % dataList.size();
                }
            }

            if (dataIndex < 0 || dataIndex >= listSize) {
                continue;
            }

            // Only the remainder of scrollOffset is applied here, because whole rows are already
            // absorbed into dataIndex through scrollIndexDelta.
            int rowY = (int) (centerY + i * interHeight + scrollOffset % interHeight);
            float percent = 1.0f * Math.abs(rowY - centerY) / interHeight;
            // Scale falls linearly from maxScale at the centre to 1 one row away; e.g. with
            // maxScale 1.5 a row half a row off gets 1.25, and with minAlpha 0.4 its alpha is 0.4
            // + 0.6 * 0.5 = 0.7.
            float scale = 1 + (1 - percent) * (maxScale - 1);
            if (scale < 1) {
                scale = 1;
            }

            float alpha = minAlpha;
            if (maxScale != 1) {
                alpha = minAlpha + (1 - minAlpha) * ((scale - 1) / (maxScale - 1));
            }

            textPaint.setTextSize(textSize * scale);
            textPaint.setAlpha((int) (255 * alpha));
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            String rowText = dataList.get(dataIndex);
            float textWidth = textPaint.measureText(rowText);
            // Subtracting the average of ascent and descent puts the glyphs' vertical middle on
            // rowY.
            canvas.drawText(rowText, centerX - textWidth / 2, rowY - (fm.ascent + fm.descent) / 2, textPaint);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Each animation frame rebuilds scrollOffset from the scroller; when the scroller
            // finishes, the position is snapped to a row.
            scrollOffset = flingBase + scroller.getCurrY();
            if (!scroller.isFinished()) {
                updateScrollIndex();
            } else {
                settleScroll();
            }
        }
    }

    private void trackVelocity(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private int getScrollYVelocity() {
        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
        return (int) velocityTracker.getYVelocity();
    }

    private void updateScrollIndex() {
        // With interHeight 60, an offset of 130 gives 2 rows and -130 gives -2, because the cast
        // truncates toward zero.
        int rowOffset = (int) (scrollOffset / (itemHeight + itemPadding));
        if (!recycleMode && (selectedIndex - rowOffset < 0 || selectedIndex - rowOffset >= dataList.size())) {
            scroller.forceFinished(true);
            // Shifting the down point by the current offset makes the next ACTION_MOVE measure
            // from where the finger is now, after settleScroll clears the offset.
            touchDownY += scrollOffset;
            settleScroll();
            return;
        }

        if (scrollIndexDelta != rowOffset) {
            scrollIndexDelta = rowOffset;
            if (scrollListener != null) {
                scrollListener.onScrollIndexChanged(getIndexWithOffset(-scrollIndexDelta));
            }
        }
        postInvalidate();
    }

    private void settleScroll() {
        int interHeight = itemHeight + itemPadding;
        float delta = scrollOffset % interHeight;
        // Rounds the partial row: with interHeight 60 and scrollOffset 100, updateScrollIndex has
        // set 1 row, the remainder 40 exceeds 30, so the delta becomes 2.
        if (delta > interHeight * 0.5f) {
            scrollIndexDelta++;
        } else if (delta < -interHeight * 0.5f) {
            scrollIndexDelta--;
        }

        selectedIndex = getIndexWithOffset(-scrollIndexDelta);
        // The content is aligned to an exact row boundary before resetScrollState zeroes every
        // offset; in the example 120 - 100 = 20.
        alignOffset = scrollIndexDelta * interHeight - scrollOffset;
        scrollOffset += alignOffset;
        if (scrollListener != null) {
            scrollListener.onScrollSettled(selectedIndex);
        }

        resetScrollState();
        postInvalidate();
    }

    /**
     * Wraps like onDraw in recycle mode when there are items, otherwise clamps to the ends; with
     * an empty list, clamping gives -1.
     */
    private int getIndexWithOffset(int rowOffset) {
        int dataIndex = selectedIndex + rowOffset;
        if (recycleMode && dataList.size() > 0) {
            if (dataIndex < 0) {
                dataIndex += 1;
                dataIndex = dataList.size() + (dataIndex % dataList.size()) - 1;
            } else if (dataIndex > dataList.size() - 1) {
                dataIndex = dataIndex % dataList.size();
            }
        } else {
            if (dataIndex < 0) {
                dataIndex = 0;
            } else if (dataIndex > dataList.size() - 1) {
                dataIndex = dataList.size() - 1;
            }
        }
        return dataIndex;
    }

    private void resetScrollState() {
        scrollOffset = 0;
        flingBase = 0;
        scrollIndexDelta = 0;
        alignOffset = 0;
    }

    public void setDataList(ArrayList<String> dataList) {
        this.dataList.clear();
        this.dataList.addAll(dataList);
        // Only text width and the selection reset depend on this check; the widest item at base
        // size determines the measured width.
        if (dataList != null && dataList.size() > 0) {
            int dataSize = dataList.size();
            for (int i = 0; i < dataSize; i++) {
                float textWidth = textPaint.measureText(dataList.get(i));
                if (textWidth > maxTextWidth) {
                    maxTextWidth = textWidth;
                }
            }
            selectedIndex = 0;
        }

        // Layout is requested because contentWidth depends on maxTextWidth.
        requestLayout();
        invalidate();
    }

    /**
     * During a drag or fling this gives the row currently under the centre, which can differ from
     * the last settled selectedIndex.
     */
    public int getCurIndex() {
        return getIndexWithOffset(-scrollIndexDelta);
    }

    /**
     * 滚动到指定的位置
     *
     * @param selectedIndex 目标数据索引
     */
    public void smoothScrollToIndex(int selectedIndex) {
        if (selectedIndex < 0 || selectedIndex >= dataList.size() || this.selectedIndex == selectedIndex) {
            return;
        }

        if (!scroller.isFinished()) {
            scroller.forceFinished(true);
        }

        // Settling first makes selectedIndex current and scrollOffset zero, so the distance below
        // is measured from an aligned row.
        settleScroll();
        int interHeight = itemHeight + itemPadding;
        int distance;
        if (!recycleMode) {
            // Positive distance scrolls toward lower indices: from 1 to 4 gives -3 rows, and
            // updateScrollIndex then computes 1 - (-3) = 4.
            distance = (this.selectedIndex - selectedIndex) * interHeight;
        } else {
            int firstDistance = (this.selectedIndex - selectedIndex);
            int tailDistance = dataList.size() - Math.abs(firstDistance);
            int firstDistancePx = Math.abs(firstDistance) * interHeight;
            int tailDistancePx = tailDistance * interHeight;
            if (firstDistance > 0) {
                // The shorter way around the ring is chosen: with 10 items, going from 1 to 8
                // gives firstDistance -7 and tailDistance 3, so the content moves +3 rows and the
                // index wraps from -2 to 8.
                distance = firstDistancePx < tailDistancePx ? firstDistancePx : -tailDistancePx;
            } else {
                distance = firstDistancePx < tailDistancePx ? -firstDistancePx : tailDistancePx;
            }
        }
        // The scroll lasts 500 ms and is driven frame by frame through computeScroll, with
        // flingBase left at zero by the settle.
        scroller.startScroll(0, 0, 0, distance, 500);
        invalidate();
    }

    /**
     * 相对滚动，基于当前位置，指定滚动几个数据的距离
     *
     * @param rowOffset 滚动偏移
     */
    public void smoothScrollByOffset(int rowOffset) {
        // The target is clamped or wrapped by getIndexWithOffset; at an end with recycle mode off
        // it equals the current index, so nothing happens.
        smoothScrollToIndex(getIndexWithOffset(rowOffset));
    }

    public void setOnScrollChangedListener(OnScrollChangedListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setRecycleMode(boolean enabled) {
        this.recycleMode = enabled;
    }


    /**
     * onScrollIndexChanged fires during drags and scroller motion each time the centred row
     * changes; onScrollSettled fires after every snap, including one caused by touching down
     * during a scroll or hitting a list end.
     */
    public interface OnScrollChangedListener {
        void onScrollIndexChanged(int index);
        void onScrollSettled(int index);
    }

}
