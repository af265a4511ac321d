/*
 * Passes a delivered reverse-geocoding result to the listener the searcher holds in b at that
 * moment, and drops it when b is null.
 */
package com.baidu.platform.core.b;

import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.platform.base.d;

class c implements d<ReverseGeoCodeResult> {

    final a a;

    c(a searcher) {
        a = searcher;
    }

    @Override
    public void a(ReverseGeoCodeResult res) {
        if (a.b == null) {
            return;
        }

        a.b.onGetReverseGeoCodeResult(res);

    }
}
