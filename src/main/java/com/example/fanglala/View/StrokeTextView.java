/*
 * Draws text with a black outline. A hidden companion TextView is given a stroke-style paint and
 * is drawn first onto the same canvas, and then this view draws its normal text on top. The
 * companion copies this view's layout params, text, measure specs and layout bounds, so both texts
 * line up.
 */
package com.example.fanglala.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

public class StrokeTextView extends AppCompatTextView {
    /**
     * The companion is never added to a view hierarchy. It is only measured, laid out and drawn
     * from this view's callbacks.
     */
    private TextView borderTextView = null;

    public StrokeTextView(Context context) {
        super(context);
        borderTextView = new TextView(context);
        applyStrokeStyle();
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderTextView = new TextView(context, attrs);
        applyStrokeStyle();
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        borderTextView = new TextView(context, attrs, defStyle);
        applyStrokeStyle();
    }

    /**
     * The stroke is 3 pixels wide. Gravity is copied only when this method runs, so gravity set
     * later is not applied to the outline.
     */
    public void applyStrokeStyle() {
        TextPaint tp1 = borderTextView.getPaint();
        tp1.setStrokeWidth(3);

        tp1.setStyle(Paint.Style.STROKE);
        borderTextView.setTextColor(Color.parseColor("#000000"));
        borderTextView.setGravity(getGravity());
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        borderTextView.setLayoutParams(params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        CharSequence text = borderTextView.getText();
        // The text is copied only when it differs, and postInvalidate then schedules a redraw so
        // the outline shows the new text.
        if (text == null || !text.equals(getText())) {
            borderTextView.setText(getText());
            postInvalidate();
        }

        borderTextView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The companion gets the same bounds as this view, so its outlined glyphs fall under the
        // filled ones.
        borderTextView.layout(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The outline is drawn first so the normal text covers its inner half and only the outer
        // edge stays visible.
        borderTextView.draw(canvas);

        super.onDraw(canvas);
    }
}
