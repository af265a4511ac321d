/*
 * Stand-in for the Baidu map SDK's result parser of one search: not the SDK. It turns the service's
 * answer into a result for the callback set with a(d).
 */
package com.baidu.platform.base;

public abstract class SearchParser {
    protected d<?> callback;
    protected SearchType searchType;

    public void a(d<?> callback) {
        this.callback = callback;
    }

    public void a(SearchType type) {
        this.searchType = type;
    }

    /** Hands the answer (null when none came) to the callback. */
    public abstract void parse(String answer);
}
