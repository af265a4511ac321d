/*
 * Replacement for CityPicker 2.x (com.zaaach.citypicker), which no registry here serves: a dialog
 * listing the located city and the hot cities, calling back the pick; the members the app calls.
 */
package com.zaaach.citypicker;

import android.support.v4.app.FragmentManager;

import com.zaaach.citypicker.adapter.OnPickListener;
import com.zaaach.citypicker.model.HotCity;
import com.zaaach.citypicker.model.LocatedCity;

import java.util.ArrayList;
import java.util.List;

public class CityPicker {
    private static final String TAG = "CityPicker";
    private static CityPicker instance;

    FragmentManager fragmentManager;
    boolean enableAnimation;
    int animationStyle;
    List<HotCity> hotCities = new ArrayList<>();
    LocatedCity locatedCity;
    OnPickListener onPickListener;

    public static CityPicker getInstance() {
        if (instance == null) {
            instance = new CityPicker();
        }
        return instance;
    }

    public CityPicker setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        return this;
    }

    public CityPicker enableAnimation(boolean enable) {
        this.enableAnimation = enable;
        return this;
    }

    public CityPicker setAnimationStyle(int style) {
        this.animationStyle = style;
        return this;
    }

    public CityPicker setHotCities(List<HotCity> hotCities) {
        this.hotCities = hotCities;
        return this;
    }

    public CityPicker setLocatedCity(LocatedCity locatedCity) {
        this.locatedCity = locatedCity;
        return this;
    }

    public CityPicker setOnPickListener(OnPickListener listener) {
        this.onPickListener = listener;
        return this;
    }

    public void show() {
        new CityPickerDialogFragment().show(fragmentManager, TAG);
    }

    /** The location finished: the located row shows the city (in an open picker too). */
    public void locateComplete(LocatedCity location, int state) {
        // The state is ignored, unlike CityPicker, which shows a failed locate by it; here only a
        // null city reads as failed.
        this.locatedCity = location;
        if (fragmentManager != null) {
            CityPickerDialogFragment dialog = (CityPickerDialogFragment) fragmentManager.findFragmentByTag(TAG);
            if (dialog != null) {
                dialog.refresh();
            }
        }
    }
}
