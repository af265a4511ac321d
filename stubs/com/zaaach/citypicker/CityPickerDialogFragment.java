/* Replacement for CityPicker 2.x's picker screen (com.zaaach.citypicker): the located city, then the hot cities. */
package com.zaaach.citypicker;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zaaach.citypicker.model.City;

import java.util.ArrayList;
import java.util.List;

public class CityPickerDialogFragment extends DialogFragment {
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getContext());
        refresh();
        listView.setOnItemClickListener((parent, view, position, id) -> {
            CityPicker picker = CityPicker.getInstance();
            if (position == 0 && picker.locatedCity == null) {
                if (picker.onPickListener != null) picker.onPickListener.onLocate();
                return;
            }
            City city = position == 0 ? picker.locatedCity : picker.hotCities.get(position - 1);
            dismissAllowingStateLoss();
            if (picker.onPickListener != null) picker.onPickListener.onPick(position, city);
        });
        return listView;
    }

    @Override
    public void onStart() {
        super.onStart();
        CityPicker picker = CityPicker.getInstance();
        // With animation on but no style set, this passes 0, which gives the window no animation;
        // CityPicker falls back to its own default style instead.
        if (picker.enableAnimation && getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setWindowAnimations(picker.animationStyle);
        }
    }

    /** Rows: "定位城市：name" (or "定位失败，点击重新定位"), then each hot city's name. */
    void refresh() {
        if (listView == null) {
            return;
        }
        CityPicker picker = CityPicker.getInstance();
        List<String> rows = new ArrayList<>();
        rows.add(picker.locatedCity == null ? "定位失败，点击重新定位" : "定位城市：" + picker.locatedCity.getName());
        for (City city : picker.hotCities) {
            rows.add(city.getName());
        }
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows));
    }
}
