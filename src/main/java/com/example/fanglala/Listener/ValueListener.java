package com.example.fanglala.Listener;

/**
 * A value picked in a dialog, reported with the position the dialog was opened for.
 */
public interface ValueListener {
    /**
     * The position lets one listener serve dialogs opened for several positions.
     */
    void onValue(int position, String value);
}
