package com.example.fanglala.Basic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.example.fanglala.Listener.CoinsListener;

/**
 * A view the user can drag about: it shows the subclass's layout, follows the finger, and on
 * release tells the listener its index (the tag given at construction). A touch that doesn't move
 * is a click. getRetX/getRetY give where it was let go (its left and top in the parent).
 */
public abstract class AbastractDragFloatActionButton extends FrameLayout {
    private CoinsListener listener;
    private String tag;
    private float downX, downY;
    private boolean dragging;

    public AbastractDragFloatActionButton(Context context, CoinsListener listener, String tag) {
        super(context);
        this.listener = listener;
        this.tag = tag;
        init();
    }

    public AbastractDragFloatActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AbastractDragFloatActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // getLayoutId and initContentView run during construction, before a subclass's own field
        // initialisers, so they must not rely on those fields.
        View contentView = LayoutInflater.from(getContext()).inflate(getLayoutId(), this, false);
        addView(contentView);
        initContentView(contentView);
    }

    public abstract int getLayoutId();

    public abstract void initContentView(View contentView);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down point is stored minus the current translation, so rawX - downX is the
                // new translation. Example: translation 50, down at raw 300 gives downX 250; a
                // move to 320 gives translation 70.
                downX = event.getRawX() - getTranslationX();
                downY = event.getRawY() - getTranslationY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // Dragging starts only once the finger is more than the touch slop from where it
                // went down; after that every move follows it.
                if (dragging || Math.abs(dx - getTranslationX()) > slop || Math.abs(dy - getTranslationY()) > slop) {
                    dragging = true;
                    setTranslationX(dx);
                    setTranslationY(dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A touch that never passed the slop is a click.
                if (!dragging) {
                    performClick();
                } else if (listener != null) {
                    // The tag must be integer text or parseInt throws. The AttributeSet
                    // constructors leave the listener null, so their drags end silently.
                    listener.onCoinReleased(Integer.parseInt(tag));
                }
                return true;
            default:
                // Other actions, cancel included, go to FrameLayout and leave dragging as it is.
                return super.onTouchEvent(event);
        }
    }

    public int getRetX() {
        // Example: left margin 40 and translation 70 give 110.
        return margin(true) + (int) getTranslationX();
    }

    public int getRetY() {
        return margin(false) + (int) getTranslationY();
    }

    /** The left (or top) margin the parent places the view at, or its laid-out position. */
    private int margin(boolean left) {
        if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
            return left ? lp.leftMargin : lp.topMargin;
        }
        return left ? getLeft() : getTop();
    }
}
