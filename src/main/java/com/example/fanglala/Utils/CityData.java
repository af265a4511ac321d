package com.example.fanglala.Utils;

/**
 * The provinces, cities and counties that LocationPicker offers, as the JSON that it parses into
 * Entity.CityEntity.
 */
public class CityData {
    /**
     * The shape is data[] of provinces, each with name and city[], each city with name and
     * county[] of names.
     */
    private static final String CITY_JSON = "{\"data\":["
            + "{\"name\":\"上海\",\"city\":["
            + "{\"name\":\"上海\",\"county\":[\"浦东\",\"徐汇\"]}]},"
            + "{\"name\":\"浙江\",\"city\":["
            + "{\"name\":\"杭州\",\"county\":[\"西湖\",\"滨江\"]}]}]}";

    public static String getCityJson() {
        return CITY_JSON;
    }
}
