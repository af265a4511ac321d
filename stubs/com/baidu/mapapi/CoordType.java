/*
 * Stand-in for the Baidu map SDK's coordinate systems: not the SDK. BD09LL is the map's own,
 * GCJ02 the one other map services use.
 */
package com.baidu.mapapi;

public enum CoordType {
    BD09LL, GCJ02
}
