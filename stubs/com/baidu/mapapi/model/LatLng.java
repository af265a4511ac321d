/*
 * Stand-in for the Baidu map SDK's point: not the SDK. a is the latitude, b the longitude.
 */
package com.baidu.mapapi.model;

public class LatLng {
    public final double a;
    public final double b;

    public LatLng(double latitude, double longitude) {
        this.a = latitude;
        this.b = longitude;
    }
}
