/*
 * Keeps one reverse-geocoding result listener in b and starts searches. Each search builds a fresh
 * g, an h built from the option, and a c callback that passes results to whatever listener b holds
 * when the result arrives.
 */
package com.baidu.platform.core.b;

import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.platform.base.SearchType;

public class a extends com.baidu.platform.base.a implements f {

    OnGetGeoCoderResultListener b = null;

    /**
     * 清除逆地理编码检索监听者
     */
    @Override
    public void a() {
        this.b = null;
    }

    /**
     * 设置逆地理编码检索监听者
     *
     * @param listener 逆地理编码检索结果监听函数
     */
    @Override
    public void a(OnGetGeoCoderResultListener listener) {
        this.b = listener;
    }

    /**
     * 逆地理编码检索
     *
     * @param option 逆地理编码查询参数类
     * @return 是否发起检索成功，true表示成功，false表示失败
     */
    @Override
    public boolean a(ReverseGeoCodeOption option) {
        boolean result;
        a = new g();
        h rgc = new h(option);
        // c reads b only when a result arrives, so calling a() before that makes c drop the
        // result.
        a.a(new c(this));
        a.a(SearchType.REVERSE_GEO_CODER);
        // The h built from the option is handed to the inherited a method, and its boolean is
        // returned unchanged.
        result = a(rgc);
        return result;
    }

}
