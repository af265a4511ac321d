/* Replacement for CityPicker 2.x's hot city (com.zaaach.citypicker.model). */
package com.zaaach.citypicker.model;

public class HotCity extends City {
    public HotCity(String name, String province, String code) {
        super(name, province, code);
    }
}
