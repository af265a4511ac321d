package com.baidu.platform.core.b;

import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;

/**
 * Listener setup, search start and listener clearing for reverse geocoding; the result reaches the
 * listener asynchronously.
 */
public interface f {
    /**
     * 设置geo检索的结果监听者
     *
     * @param listener 监听函数
     */
    public void a(OnGetGeoCoderResultListener listener);

    /**
     * 逆地理编码
     *
     * @param option 地址参数
     * @return 是否发起检索成功
     */
    public boolean a(ReverseGeoCodeOption option);

    /**
     * 清除结果监听者
     */
    public void a();
}
