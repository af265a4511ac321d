/*
 * Stand-in for the JMessage IM SDK's event bus: not the SDK. Nothing in this code subscribes to
 * it, so a posted event reaches no one.
 */
package cn.jpush.im.android.eventbus;

public class EventBus {
    private static final EventBus DEFAULT = new EventBus();

    public static EventBus getDefault() {
        return DEFAULT;
    }

    public void post(Object event) {
    }
}
