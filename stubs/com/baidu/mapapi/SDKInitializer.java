/*
 * Stand-in for the Baidu map SDK's setup: not the SDK. It keeps the coordinate system the app
 * gives its points in (BD09LL unless set).
 */
package com.baidu.mapapi;

public class SDKInitializer {
    private static volatile CoordType coordType = CoordType.BD09LL;

    public static void setCoordType(CoordType type) {
        coordType = type;
    }

    /** The coordinate system the app's points are in. */
    public static CoordType a() {
        return coordType;
    }
}
