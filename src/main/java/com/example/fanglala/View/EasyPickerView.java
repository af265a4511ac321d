/*
 * Wheel-style picker that draws a list of strings around a centred row, with rows nearer the
 * centre drawn larger and more opaque. A drag sets scrollOffset, which updateScrolling turns into
 * a whole-row offsetIndex; on release the scroller flings or animates, computeScroll keeps feeding
 * scrollOffset, and finishScrolling snaps to the nearest row, folds the offset into selectedIndex
 * and zeroes all scroll state. onDraw always reads selectedIndex minus offsetIndex plus the
 * sub-row remainder of scrollOffset. In recycle mode indices wrap past either end; otherwise they
 * stop at the first and last item. A listener hears every row change and each settle.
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

public class EasyPickerView extends View {

    /**
     * 数据
     */
    private ArrayList<String> dataList = new ArrayList<>();

    /**
     * 当前选中的下标
     */
    private int selectedIndex;

    /**
     * 循环列表，下滑动为+，上滑动为-
     */
    private int offsetIndex;

    /**
     * Distance in pixels a drag must pass before it counts as scrolling rather than a tap.
     */
    private int touchSlop;

    /**
     * 控件中心线
     */
    private int centerY, centerX;

    /**
     * 滚动辅助
     */
    private Scroller scroller;

    private int textSize;
    private int textColor;
    private TextPaint textPaint;
    private Paint.FontMetrics fontMetrics;
    //文字的高度
    private int itemHeight;
    //文字之间的间隔
    private int itemSpacing;
    //内容的高度和宽度
    private int contentWidth, contentHeight;

    //可见的行数
    private int visibleCount;

    //放大倍数
    private float zoomScale;
    //透明度
    private float fadeAlpha;
    /**
     * 回调监听
     */
    private OnScrollChangedListener scrollListener;

    /**
     * Y of the gesture's down point; MOVE measures scrollOffset from it, and updateScrolling
     * shifts it when a linear list hits an end.
     */
    private float downY;

    /**
     * 滑动惯性初始值
     */
    private float flingBase;

    /**
     * 滑动总偏移量
     */
    private float scrollOffset;

    /**
     * 滑动轨迹
     */
    private VelocityTracker velocityTracker;

    /**
     * 运动速度
     */
    private int minFlingVelocity, maxFlingVelocity;

    /**
     * 是否为循环列表
     */
    private boolean recycleMode;
    /**
     * Set once a drag passes touchSlop and kept until ACTION_UP; while false, a release is treated
     * as a tap.
     */
    private boolean isMoving = false;
    private float scrollAdjust;
    /**
     * Widest string width seen by setDataList; it only ever grows and drives the measured content
     * width.
     */
    private float maxTextWidth;

    public EasyPickerView(Context context) {
        this(context, null);
    }

    public EasyPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EasyPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes are read by position in the styleable array; the defaults are 12sp text,
        // black, 20dp spacing, zoom 1.5, fade 0.4, recycle mode on and three visible rows.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EasyPickerView, defStyleAttr, 0);
        textSize = a.getDimensionPixelSize(6, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        textColor = a.getColor(2, Color.BLACK);
        itemSpacing = a.getDimensionPixelSize(5, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
        zoomScale = a.getFloat(3, 1.5f);
        fadeAlpha = a.getFloat(4, 0.4f);
        recycleMode = a.getBoolean(1, true);
        visibleCount = a.getInteger(0, 3);
        a.recycle();
        textPaint = new TextPaint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        fontMetrics = textPaint.getFontMetrics();
        // Row height is the font's full extent at base size; scaled rows are drawn larger but keep
        // this spacing.
        itemHeight = (int) (fontMetrics.bottom - fontMetrics.top);
        scroller = new Scroller(context);
        minFlingVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
        maxFlingVelocity = ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity();
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //获取宽度的模式
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        //获取宽度
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        //内容宽度：最长文字放大后的宽度加上左右内边距
        contentWidth = (int) (maxTextWidth * zoomScale + getPaddingLeft() + getPaddingRight());
        if (widthMode != MeasureSpec.EXACTLY) {//非精确模式时使用内容宽度
            viewWidth = contentWidth;
        }

        //获取高度
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Each visible row takes one text height plus one spacing: 3 rows of 40 px with 60 px
        // spacing give 300 px.
        contentHeight = itemHeight * visibleCount + itemSpacing * visibleCount;
        if (heightMode != MeasureSpec.EXACTLY) {//非精确模式时使用内容高度加上下内边距
            heightSize = contentHeight + getPaddingTop() + getPaddingBottom();
        }
        // The centre comes from the final size, so the clip and rows in onDraw stay centred even
        // when an exact size exceeds the content.
        centerX = viewWidth / 2;//宽度的中间值
        centerY = heightSize / 2;//高度的中间值
        setMeasuredDimension(viewWidth, heightSize);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event asks the parent not to intercept, so an enclosing scroll container cannot
        // take over a drag on the picker.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All events, including DOWN, go to the velocity tracker first so UP can compute a fling
        // speed.
        trackVelocity(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch during a fling or animation stops it and snaps to the nearest row before
                // the new gesture starts.
                if (!scroller.isFinished()) {//滚动尚未结束
                    //按下时停止滚动并对齐
                    scroller.forceFinished(true);
                    finishScrolling();
                }
                downY = event.getY();//获取点击的y轴值
                break;
            case MotionEvent.ACTION_UP:
                // Speed is in pixels per second, capped at maxFlingVelocity and cut to two thirds
                // to damp the fling.
                int velocityY = getScrollYVelocity() * 2 / 3;
                if (Math.abs(velocityY) > minFlingVelocity) {//如果抬起的时候，移动的速度大于最小的速度
                    //获取抬起的时候，滑动了多大
                    flingBase = scrollOffset;
                    // The fling starts at 0 with an unbounded range; computeScroll adds its
                    // position to flingBase, the drag offset at release, so motion continues from
                    // where the finger left.
                    scroller.fling(0, 0, 0, velocityY, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
                    invalidate();
                } else {
                    finishScrolling();
                }

                //开始滑动之后就为true
                if (!isMoving) {// 只有在非滑动状态下才响应点击事件
                    // Tap position relative to the content top: with centerY 200 and contentHeight
                    // 300 the top is 50, so a down at 80 gives 30, inside the top third (below
                    // 100), and steps to the previous item; the middle third does nothing.
                    float tapY = downY - (centerY - contentHeight / 2);
                    if (tapY < contentHeight / 3) {//如果按下位置小于总高度的三分之一
                        scrollByOffset(-1);
                    } else if (tapY > 2 * contentHeight / 3) {//按下的位置大于总高度的三分之二
                        scrollByOffset(1);
                    }
                }
                // Reset for each gesture; the tracker is recycled so the next DOWN obtains a fresh
                // one.
                isMoving = false;
                recycleVelocityTracker();
                break;

            case MotionEvent.ACTION_MOVE:
                // The offset is the total distance since downY, not since the last event; positive
                // means the finger moved down.
                scrollOffset = event.getY() - downY;//手指移动前后两次的距离差就是拖动的距离

                if (isMoving || Math.abs(scrollOffset) > touchSlop) {//如果，允许移动状态,或者移动的距离大于最小的移动距离
                    isMoving = true;
                    updateScrolling();
                }
                break;
            default:
                break;
        }
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (dataList == null || dataList.size() <= 0) {
            return;
        }

        // Drawing is clipped to the content box around the centre, so the extra rows above and
        // below are cut off at its edge.
        canvas.clipRect(centerX - contentWidth / 2, centerY - contentHeight / 2, centerX + contentWidth / 2, centerY + contentHeight / 2);
        int dataSize = dataList.size();
        // The loop below covers visibleCount / 2 + 1 rows on each side, so 3 visible rows draw 5,
        // i from -2 to 2, letting a partly scrolled row slide in.
        int spaceHeight = itemHeight + itemSpacing;//文字的高度+间隔高度
        //上下各多绘制一行
        for (int i = -(visibleCount / 2 + 1); i <= visibleCount / 2 + 1; i++) {
            //selectedIndex选中的下标，offsetIndex是滑动之后的偏移量
            int positionIndex = selectedIndex - offsetIndex + i;
            //如果是循环模式
            if (recycleMode) {
                if (positionIndex < 0) {
                    positionIndex = positionIndex + 1;
                    // Negative indices wrap through Java's signed remainder: with 10 items, -1
                    // becomes 0 then 9, and -11 becomes -10 then 9.
                    positionIndex = positionIndex % dataList.size() + dataList.size() - 1;
                } else if (positionIndex > dataList.size() - 1) {
                    positionIndex = positionIndex % dataList.size();
                }
            }

            // In linear mode, rows past either end are left blank.
            if (positionIndex < 0 || positionIndex >= dataSize) {
                continue;
            }

            //hight 显示的高度，用来计算绘制文字的高度信息
            int posY = (int) ((centerY + i * spaceHeight) + scrollOffset % spaceHeight);//计算文字显示的位置
            // Scale is zoomScale at the centre and falls linearly to 1 at one row's distance, then
            // is clamped: zoom 1.5 and a row 50 px off with spaceHeight 100 give 1.25.
            float scale = 1.0f + (zoomScale - 1.0f) * (1 - 1f * Math.abs(posY - centerY) / spaceHeight);//计算缩放比例，如果是1显示不缩放比例，如果是2就是缩放两倍，如果是小于1就是缩小比例
            scale = scale < 1.0f ? 1.0f : scale;//缩放不能小于1.0f
            //透明度随缩放比例线性变化
            float alpha = fadeAlpha;
            if (zoomScale != 1) {
                // Alpha runs from fadeAlpha at scale 1 to fully opaque at zoomScale: scale 1.25
                // with zoom 1.5 and fade 0.4 gives 0.7; the zoomScale check avoids dividing by
                // zero.
                alpha += (scale - 1.0f) / (zoomScale - 1.0f) * (1 - fadeAlpha);
            }
            textPaint.setTextSize(textSize * scale);//按缩放比例设置文字大小
            textPaint.setAlpha((int) (255 * alpha));
            Paint.FontMetrics fontMetrics = this.textPaint.getFontMetrics();//下两步用来计算y坐标的位置，在pos里。
            String text = dataList.get(positionIndex);

            float width = textPaint.measureText(text);//调用方法这个宽度遭到了缩放的影响
            // Subtracting half of ascent plus descent moves the baseline so the glyphs are
            // vertically centred on posY, and x centres the scaled width.
            canvas.drawText(text, centerX - width / 2, posY - (fontMetrics.ascent + fontMetrics.descent) / 2, textPaint);

        }

    }

    @Override
    public void computeScroll() {
        // Runs in the draw pass after invalidate; for animations started by scrollToIndex,
        // flingBase is 0 because finishScrolling reset it.
        if (scroller.computeScrollOffset()) {
            scrollOffset = flingBase + scroller.getCurrY();
            if (!scroller.isFinished()) {
                updateScrolling();
            } else {//如果滑动完成，数据对齐
                finishScrolling();
            }
        }
    }

    private void trackVelocity(MotionEvent motionEvent) {
        if (velocityTracker == null) {//创建速度的对象监听
            velocityTracker = VelocityTracker.obtain();
        }
        //把所有移动的事件纳入到velocity的监听中去
        velocityTracker.addMovement(motionEvent);
    }

    //回收对象,清除之间的积累
    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Valid only while a tracker exists, that is after trackVelocity in the same gesture; the 1000
     * unit gives pixels per second.
     */
    private int getScrollYVelocity() {
        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
        return (int) velocityTracker.getYVelocity();
    }

    private void updateScrolling() {
        //offset含义：滑动偏移几行，（正：下滑，负：上滑）
        int offset = (int) (scrollOffset / (itemHeight + itemSpacing));
        // In linear mode, a drag past the first or last item stops any motion, moves downY by the
        // current offset so the next MOVE restarts from zero, and snaps to the nearest in-range
        // row.
        if (!recycleMode && (selectedIndex - offset < 0 || (selectedIndex - offset) >= dataList.size())) {
            scroller.forceFinished(true);
            downY += scrollOffset;
            finishScrolling();
        } else {
            // The listener hears each whole-row change once, with the item now under the centre.
            if (offsetIndex != offset) {
                offsetIndex = offset;//滑动的位置
                if (scrollListener != null) {
                    //getPositionAt判断一下当前的值
                    scrollListener.onScrolled(getPositionAt(-offsetIndex));
                }
            }
            postInvalidate();
        }
    }

    private void finishScrolling() {
        int itemScrollHeight = itemHeight + itemSpacing;
        // Round to the nearest row: with rows of 100 and scrollOffset 260, offsetIndex is 2 and
        // the remainder 60 exceeds 50, so it becomes 3; -260 likewise becomes -3.
        if (scrollOffset % itemScrollHeight > 0.5f * itemScrollHeight) {
            offsetIndex = offsetIndex + 1;
        } else if (scrollOffset % itemScrollHeight < -0.5f * itemScrollHeight) {
            offsetIndex = offsetIndex - 1;
        }

        //根据偏移的行数得出新的选中下标
        selectedIndex = getPositionAt(-offsetIndex);
        //为了让文字居中，
        scrollAdjust = offsetIndex * itemScrollHeight - scrollOffset;
        scrollOffset += scrollAdjust;


        // Fires on every settle, including a DOWN that interrupts motion and the settle
        // scrollToIndex does before animating.
        if (scrollListener != null) {
            scrollListener.onScrollFinished(selectedIndex);
        }
        // Offsets are zeroed so the settled row is shown from selectedIndex alone.
        resetScrollState();
        postInvalidate();
    }

    /**
     * Maps a row offset from selectedIndex to a list index, wrapping in recycle mode and clamping
     * otherwise. An empty list is clamped in either mode, and -1 comes back.
     */
    private int getPositionAt(int offset) {
        int index = selectedIndex + offset;
        //滑动超过了最小值或最大值时的处理
        if (recycleMode && dataList.size() > 0) {
            // Same wrap as onDraw, so drawn and reported indices agree.
            if (index < 0) {
                index = index + 1;
                index = index % dataList.size() + dataList.size() - 1;
            } else if (index > dataList.size() - 1) {
                index = index % dataList.size();
            }
        } else {//不循环的情况下，小于0，赋值0，
            // Linear mode clamps to the ends instead of wrapping.
            if (index < 0) {
                index = 0;
            } else if (index > dataList.size() - 1) {
                index = dataList.size() - 1;
            }
        }
        return index;

    }

    /**
     * All scroll offsets are relative to selectedIndex and are cleared together after each settle.
     */
    private void resetScrollState() {
        scrollOffset = 0;
        flingBase = 0;
        offsetIndex = 0;
        scrollAdjust = 0;
    }

    /**
     * The argument must not be null, as addAll reads it before the null check; items are copied,
     * so later changes to the caller's list are not seen.
     */
    public void setDataList(ArrayList<String> dataList) {
        this.dataList.clear();
        this.dataList.addAll(dataList);//该方法的作用是把dataList的所有数据添加到当前列表中。
        if (dataList != null && dataList.size() > 0) {
            for (int i = 0, n = dataList.size(); i < n; i++) {
                //textPaint.measureText(dataList[i])计算出当前文字的宽度
                float textWidth = textPaint.measureText(dataList.get(i));
                // Widths are measured here so onMeasure can size the view to the widest item.
                maxTextWidth = textWidth > maxTextWidth ? textWidth : maxTextWidth;
            }
            // An empty list leaves selectedIndex unchanged, and scroll offsets are not reset here.
            selectedIndex = 0;
        }
        //requestLayout()重新调用onMesaure()和onLayout()
        //两步：第一步测量宽度和高度，第二步是确定控件的位置，就是布局
        requestLayout();
        invalidate();
    }

    /**
     * 返回当前选中项在dataList中的索引位置
     * @return
     */
    public int getCurIndex() {
        //选中下标加上滑动的偏移得到当前位置
        return getPositionAt(-offsetIndex);
    }

    public void scrollToIndex(int index) {
        // Out-of-range targets and the current item are ignored, which also stops scrollByOffset
        // at a linear list's ends.
        if (index < 0 || index >= dataList.size() || selectedIndex == index) {
            return;
        }

        if (!scroller.isFinished()) {
            scroller.forceFinished(true);
        }
        // Any partial drag or fling is settled first so the animation starts from a row-aligned
        // zero offset.
        finishScrolling();
        int itemScrollHeight = itemHeight + itemSpacing;
        int dy = 0;
        if (!recycleMode) {//不是循环的，就是正常线性滑动
            // Positive dy scrolls down, toward earlier items: from 5 to 2 with 100 px rows gives
            // 300.
            dy = (selectedIndex - index) * itemScrollHeight;
        } else {
            int dc = selectedIndex - index;
            int upDy = Math.abs(dc) * itemScrollHeight;
            int downDy = (dataList.size() - Math.abs(dc)) * itemScrollHeight;
            //循环模式下选择较短的滚动方向
            dy = dc > 0 ? (upDy < downDy ? upDy : -downDy) : (upDy < downDy ? -upDy : downDy);
        }
        // A 500 ms animation from 0 to dy; computeScroll applies it and finishScrolling snaps at
        // the end.
        scroller.startScroll(0, 0, 0, dy, 500);
        invalidate();
    }

    /**
     * Steps relative to the current selection; wraps in recycle mode and stops at the ends
     * otherwise.
     */
    public void scrollByOffset(int offset) {
        scrollToIndex(getPositionAt(offset));
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.scrollListener = listener;
    }

    /**
     * Takes effect at the next draw or scroll; nothing is redrawn or reset here.
     */
    public void setRecycleMode(boolean recycleMode) {
        this.recycleMode = recycleMode;
    }

    /**
     * onScrolled reports the centred item during drags and animations; onScrollFinished reports
     * selectedIndex after each settle.
     */
    public interface OnScrollChangedListener {
        void onScrolled(int index);

        void onScrollFinished(int index);
    }
}
