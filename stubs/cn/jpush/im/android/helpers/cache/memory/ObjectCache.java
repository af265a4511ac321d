/*
 * Stand-in for the JMessage IM SDK's in-memory object cache: not the SDK.
 */
package cn.jpush.im.android.helpers.cache.memory;

import java.util.Collection;

public interface ObjectCache<K, V> {
    V put(K key, V value);

    V get(K key);

    Collection<V> values();

    V remove(K key);

    void clear();
}
