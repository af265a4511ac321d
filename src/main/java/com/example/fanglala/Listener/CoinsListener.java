package com.example.fanglala.Listener;

/**
 * Told when the user lets go of a dragged coin of the home page's game; index is the coin's place
 * in the fragment's lists.
 */
public interface CoinsListener {
    /**
     * index is the parsed tag of the coin, and this fires only after a real drag, never after a
     * click.
     */
    void onCoinReleased(int index);
}
