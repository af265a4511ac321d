/*
 * Stand-in for the JMessage IM SDK's simple object cache: not the SDK. A synchronized map.
 */
package cn.jpush.im.android.helpers.cache.memory.impl;

import cn.jpush.im.android.helpers.cache.memory.ObjectCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SimpleObjectCache<K, V> implements ObjectCache<K, V> {
    private final Map<K, V> map = new HashMap<>();

    @Override
    public synchronized V put(K key, V value) {
        return map.put(key, value);
    }

    @Override
    public synchronized V get(K key) {
        return map.get(key);
    }

    @Override
    public synchronized Collection<V> values() {
        return new ArrayList<>(map.values());
    }

    @Override
    public synchronized V remove(K key) {
        return map.remove(key);
    }

    @Override
    public synchronized void clear() {
        map.clear();
    }
}
