/*
 * Turns the option into request parameters: an optional location point, converted first when the
 * SDK is set to GCJ02, plus fixed coordtype, pois, output and from values.
 */
package com.baidu.platform.core.b;

import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.platform.comapi.util.CoordTrans;
import com.baidu.platform.domain.b;

public class h extends com.baidu.platform.base.f {

    public h(ReverseGeoCodeOption option) {
        a(option);
    }

    private void a(ReverseGeoCodeOption option) {
        // When option.a is null, no location parameter is added, but the four fixed parameters
        // below are still set.
        if (option.a != null) {
            LatLng pt = new LatLng(option.a.a, option.a.b);
            if (SDKInitializer.a() == CoordType.GCJ02) {
                pt = CoordTrans.b(pt);
            }
            // The point's two fields are joined with a comma; for example, 39.9 and 116.4 give
            // "39.9,116.4".
            a.a("location", pt.a + "," + pt.b);
        }
        a.a("coordtype", "bd09ll");
        a.a("pois", "1");
        a.a("output", "json");
        a.a("from", "android_map_sdk");
    }

    @Override
    public String a(b domain) {
        return domain.a();
    }
}
