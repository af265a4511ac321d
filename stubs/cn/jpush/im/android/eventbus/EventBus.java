/*
 * Stand-in for the JMessage IM SDK's EventBus: not the SDK. Posted events go to every registered
 * subscriber's public onEvent(T) whose parameter takes the event.
 */
package cn.jpush.im.android.eventbus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EventBus {
    private static final EventBus DEFAULT = new EventBus();
    private final List<Object> subscribers = new ArrayList<>();

    public static EventBus getDefault() {
        return DEFAULT;
    }

    public synchronized void register(Object subscriber) {
        subscribers.add(subscriber);
    }

    public synchronized void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    public synchronized void post(Object event) {
        for (Object subscriber : new ArrayList<>(subscribers)) {
            for (Method m : subscriber.getClass().getMethods()) {
                // Only onEvent runs, on the posting thread; the SDK's bus also delivers to
                // onEventMainThread.
                if (m.getName().equals("onEvent") && m.getParameterTypes().length == 1
                        && m.getParameterTypes()[0].isInstance(event)) {
                    try {
                        m.invoke(subscriber, event);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }
}
