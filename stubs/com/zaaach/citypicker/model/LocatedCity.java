/* Replacement for CityPicker 2.x's located city (com.zaaach.citypicker.model). */
package com.zaaach.citypicker.model;

public class LocatedCity extends City {
    public LocatedCity(String name, String province, String code) {
        super(name, province, code);
    }
}
