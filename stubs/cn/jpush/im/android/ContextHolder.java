/*
 * Stand-in for the JMessage IM SDK's process state: not the SDK. It keeps the application context
 * and the total count of unread messages.
 */
package cn.jpush.im.android;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

public class ContextHolder {
    public static Context context;
    private static final AtomicInteger totalUnreadCount = new AtomicInteger();

    public static void addTotalUnreadCount(int delta) {
        totalUnreadCount.addAndGet(delta);
    }

    public static void reset() {
        totalUnreadCount.set(0);
    }
}
