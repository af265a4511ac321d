/*
 * Stand-in for the Baidu map SDK's reverse geocode result parser: not the SDK. The answer becomes a
 * ReverseGeoCodeResult for the callback.
 */
package com.baidu.platform.core.b;

import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.platform.base.SearchParser;
import com.baidu.platform.base.d;

public class g extends SearchParser {
    @Override
    @SuppressWarnings("unchecked")
    public void parse(String answer) {
        if (callback != null) {
            ((d<ReverseGeoCodeResult>) callback).a(new ReverseGeoCodeResult(answer));
        }
    }
}
