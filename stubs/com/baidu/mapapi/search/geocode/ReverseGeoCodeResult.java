/*
 * Stand-in for the Baidu map SDK's reverse geocode result: not the SDK. It holds the service's
 * answer as received (null when no answer came).
 */
package com.baidu.mapapi.search.geocode;

public class ReverseGeoCodeResult {
    public final String json;

    public ReverseGeoCodeResult(String json) {
        this.json = json;
    }
}
