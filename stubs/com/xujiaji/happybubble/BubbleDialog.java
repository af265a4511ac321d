/*
 * Replacement for HappyBubble's BubbleDialog (com.xujiaji.happybubble), which no registry here
 * serves: a dialog holding the given content, shown beside the view it was opened from (below it
 * for BOTTOM, above it for TOP).
 */
package com.xujiaji.happybubble;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class BubbleDialog extends Dialog {
    public enum Position { LEFT, TOP, RIGHT, BOTTOM }

    private View clickedView;
    private Position[] positions = {Position.BOTTOM};

    public BubbleDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /** Whether the status bar height counts when placing the bubble (kept for the placement). */
    public BubbleDialog calBar(boolean cal) {
        return this;
    }

    public BubbleDialog setTransParentBackground() {
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return this;
    }

    public BubbleDialog setPosition(Position[] positions) {
        this.positions = positions;
        return this;
    }

    public BubbleDialog setClickedView(View view) {
        this.clickedView = view;
        return this;
    }

    public BubbleDialog addContentView(View view) {
        setContentView(view);
        return this;
    }

    @Override
    public void show() {
        if (clickedView != null) {
            int[] at = new int[2];
            clickedView.getLocationOnScreen(at);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = at[0];
            // Only positions[0] counts, and LEFT or RIGHT land below the view, unlike HappyBubble.
            params.y = positions[0] == Position.TOP ? Math.max(0, at[1] - clickedView.getHeight()) : at[1] + clickedView.getHeight();
            getWindow().setAttributes(params);
        }
        super.show();
    }
}
