package com.example.fanglala.Utils;

/**
 * The provinces, cities and counties that LocationPicker offers, as the JSON that it parses into
 * Entity.CityEntity.
 */
public class CityData {
    private static final String CITY_JSON = "{\"data\":["
            + "{\"name\":\"广东省\",\"city\":["
            + "{\"name\":\"深圳市\",\"county\":[\"福田区\",\"罗湖区\",\"南山区\",\"宝安区\",\"龙岗区\"]},"
            + "{\"name\":\"广州市\",\"county\":[\"天河区\",\"越秀区\",\"海珠区\",\"白云区\"]}]},"
            + "{\"name\":\"北京市\",\"city\":["
            + "{\"name\":\"北京市\",\"county\":[\"东城区\",\"西城区\",\"朝阳区\",\"海淀区\"]}]},"
            + "{\"name\":\"上海市\",\"city\":["
            + "{\"name\":\"上海市\",\"county\":[\"黄浦区\",\"徐汇区\",\"浦东新区\"]}]}]}";

    public static String getCityJson() {
        return CITY_JSON;
    }
}
