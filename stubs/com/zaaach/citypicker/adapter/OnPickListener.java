/* Replacement for CityPicker 2.x's pick callback (com.zaaach.citypicker.adapter). */
package com.zaaach.citypicker.adapter;

import com.zaaach.citypicker.model.City;

public interface OnPickListener {
    /** A city was tapped: position in the picker's list (0 the located city), and the city. */
    void onPick(int position, City data);

    /** The located row was tapped while no city is located: the caller locates again. */
    void onLocate();
}
