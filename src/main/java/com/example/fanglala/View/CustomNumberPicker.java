/*
 * Number picker that restyles its internal text field: each addView overload first adds the child
 * normally and then passes it to styleEditText, which gives any EditText child dark grey 12sp text
 * and leaves other children alone.
 */
package com.example.fanglala.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

public class CustomNumberPicker extends NumberPicker {

    public CustomNumberPicker(Context context) {
        super(context);
    }

    public CustomNumberPicker(Context context,AttributeSet attrs) {
        super(context,attrs);
    }

    public CustomNumberPicker(Context context,AttributeSet attrs,int defStyleAttr) {
        super(context,attrs,defStyleAttr);
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        // 改变字体大小和颜色
        styleEditText(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        styleEditText(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        styleEditText(child);
    }

    /**
     * Public so a caller can restyle a field the picker already holds; setTextSize with a plain
     * number uses scaled pixels (sp).
     */
    public void styleEditText(View child){
        if (child instanceof EditText) {
            ((EditText)child).setTextColor(Color.parseColor("#333333"));
            ((EditText)child).setTextSize(12);
        }
    }

    /**
     * Only delegates to NumberPicker; no custom drawing is done.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
