package com.example.fanglala.Listener;

/**
 * The app's general callback from a dialog, picker or list back to its screen. Each class that
 * fires it calls one of these; the screen implements that one.
 */
public interface MyListener {
    /** A picker or confirm dialog was confirmed. */
    default void onConfirm() {
    }

    /** A payment or share went through. */
    default void onSuccess() {
    }

    /** A dialog finished its work. */
    default void onFinish() {
    }

    /** The list behind it changed and the screen reloads. */
    default void onRefresh() {
    }
}
