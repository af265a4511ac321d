/*
 * Stand-in for the Baidu map SDK's search kinds: not the SDK.
 */
package com.baidu.platform.base;

public enum SearchType {
    REVERSE_GEO_CODER
}
