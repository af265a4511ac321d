package com.example.fanglala.Listener;

import android.view.View;

/**
 * A click listener that tells a single click from a second click within a second of the last.
 */
public abstract class CustomClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 1000;
    private long lastClickTime;

    @Override
    public void onClick(View view) {
        long now = System.currentTimeMillis();
        // Only a single click moves lastClickTime, so fast clicks are measured from the last
        // accepted one: clicks at 0, 600 and 1100 ms give single, fast, single.
        if (now - lastClickTime >= MIN_CLICK_INTERVAL) {
            lastClickTime = now;
            onSingleClick();
        } else {
            onFastClick();
        }
    }

    protected abstract void onSingleClick();

    protected abstract void onFastClick();
}
