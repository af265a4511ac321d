/*
 * Stand-in for the Baidu map SDK's service addresses: not the SDK. a() is the reverse geocode
 * address, read from the system property baidu.geocoder.
 */
package com.baidu.platform.domain;

public class b {
    public String a() {
        return System.getProperty("baidu.geocoder", "https://api.map.baidu.example/reverse_geocoding");
    }
}
