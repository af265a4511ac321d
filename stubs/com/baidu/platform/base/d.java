/*
 * Stand-in for the Baidu map SDK's search result callback: not the SDK. a receives the result.
 */
package com.baidu.platform.base;

public interface d<T> {
    void a(T result);
}
