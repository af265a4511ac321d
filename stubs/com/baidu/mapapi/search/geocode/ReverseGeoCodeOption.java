/*
 * Stand-in for the Baidu map SDK's reverse geocode query: not the SDK. a is the point to look up.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeOption {
    public LatLng a;
}
