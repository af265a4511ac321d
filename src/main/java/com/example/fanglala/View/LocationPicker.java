/*
 * Shows three linked NumberPicker wheels for province, city and county, filled from CityData's
 * JSON parsed into CityEntity, and on confirm sends the choice as "province,city,county" to a
 * LocationPickListener. selectedRegion holds the three current names. setupPickers seeds the
 * wheels from the names given to the constructor. onValueChange then keeps selectedRegion in step
 * as the wheels move, and each higher wheel refills the ones below it through updateCities and
 * updateCounties. onCreate must run initView, then initData, then setView, because filling the
 * wheels needs both the pickers and the parsed data.
 */
package com.example.fanglala.View;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.example.fanglala.Entity.CityEntity;
import com.example.fanglala.R;
import com.example.fanglala.Utils.CityData;

import java.lang.reflect.Field;
import java.util.List;

public class LocationPicker extends Dialog implements View.OnClickListener, NumberPicker.OnValueChangeListener {
    private Context context;
    private NumberPicker provincePicker;
    private NumberPicker cityPicker;
    private NumberPicker countyPicker;
    private CityEntity cityData;
    /**
     * Index 0 is the province, 1 the city and 2 the county; "" means not chosen.
     */
    String[] selectedRegion = new String[3];
    private String title;
    /**
     * The caller's array needs at least three non-null entries, since later code calls equals on
     * each one; the values are copied, so the caller's array is left unchanged.
     */
    public LocationPicker(Context context,String[] selectedRegion,String title) {
        super(context);
        this.context = context;
        this.title = title;
        this.selectedRegion[0] = selectedRegion[0];
        this.selectedRegion[1] = selectedRegion[1];
        this.selectedRegion[2] = selectedRegion[2];
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_location_picker);
        setCanceledOnTouchOutside(false);
        initView();
        initData();
        setView();
    }

    private void setView() {
        setupPickers();
        // Blocking descendant focus keeps each wheel's inner text field from taking focus, so the
        // wheels can only be scrolled.
        provincePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        cityPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        countyPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Despite the name, the divider is not hidden; it is swapped for a ColorDrawable of
        // R.color.picker_divider.
        hideSelectionDivider(provincePicker);
        hideSelectionDivider(cityPicker);
        hideSelectionDivider(countyPicker);
        TextView tv_title = findViewById(R.id.location_picker_title);
        tv_title.setText(title);
        // Only the confirm button is wired here; wheel changes are handled by onValueChange.
        findViewById(R.id.location_picker_btn_confirm).setOnClickListener(this);
        setPickerListener();
    }

    private void setPickerListener() {
        provincePicker.setOnValueChangedListener(this);
        cityPicker.setOnValueChangedListener(this);
        countyPicker.setOnValueChangedListener(this);
    }

    private void initView() {
        provincePicker = findViewById(R.id.loction_picker_province);
        cityPicker = findViewById(R.id.loction_picker_city);
        countyPicker = findViewById(R.id.loction_picker_county);
        Window window = this.getWindow();
        // context must be an Activity, or this cast throws.
        WindowManager windowManager = ((Activity) context).getWindowManager();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
    }

    private void initData() {
        String json = CityData.getCityJson();
        // fastjson maps the JSON onto CityEntity; getData() is then the province list, with each
        // wheel index matching a list index.
        cityData = JSONObject.parseObject(json, CityEntity.class);
    }

    // 设置选择分割线的颜色
    private void hideSelectionDivider(NumberPicker numberPicker) {
        // getDeclaredFields returns only NumberPicker's own fields, including private ones; if no
        // field has that name, nothing changes.
        Field[] numberPickerFields = NumberPicker.class.getDeclaredFields();
        for (Field field : numberPickerFields) {
            if (field.getName().equals("mSelectionDivider")) {
                field.setAccessible(true);
                try {
                    field.set(numberPicker, new ColorDrawable(context.getResources().getColor(R.color.picker_divider)));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // Stops after the first matching field; any reflection or resource error is only
                // printed.
                break;
            }
        }
    }

    // 设置省市区的滚轮
    private void setupPickers() {
        String[] provinceEntities = new String[cityData.getData().size()];
        for (int i = 0; i < provinceEntities.length; i++) {
            provinceEntities[i] = cityData.getData().get(i).getName();
        }
        provincePicker.setDisplayedValues(provinceEntities);
        provincePicker.setMinValue(0);
        // Wheel values run from 0 to count − 1, so a value is directly a province index.
        provincePicker.setMaxValue(provinceEntities.length - 1);
        // A preset province that matches no entry falls back to the first province, city and
        // county.
        if (!selectedRegion[0].equals("")) {
            boolean found = false;
            // There is no break, so if a name occurs twice each match calls updateCities and the
            // last match stays selected.
            for (int i = 0; i < provinceEntities.length; i++) {
                if (provinceEntities[i].equals(selectedRegion[0])) {
                    provincePicker.setValue(i);
                    updateCities(i);
                    found = true;
                }
            }
            if (!found) {
                selectedRegion[0] = "";
                selectedRegion[1] = "";
                selectedRegion[2] = "";
                updateCities(0);
            }
        } else {
            updateCities(0);
        }

        //如果没选
        if (selectedRegion[0].equals(""))
            selectedRegion[0] = provinceEntities[0];
    }

    /**
     * Fills the city wheel for the province at provinceIndex; both branches read the same entry.
     * It then selects the preset city if one is found, or the first city otherwise, and loads that
     * city's counties.
     */
    private void updateCities(int provinceIndex) {
        List<CityEntity.Data.City> arrCities;
        if (provinceIndex != 0) {
            arrCities = cityData.getData().get(provinceIndex).getCity();
        } else {
            arrCities = cityData.getData().get(0).getCity();
        }
        String[] cities = new String[arrCities.size()];
        for (int i = 0; i < cities.length; i++) {
            cities[i] = arrCities.get(i).getName();
        }
        try {
            // If this order throws, the catch repeats the same calls with the labels set before
            // the range.
            cityPicker.setMinValue(0);
            cityPicker.setMaxValue(cities.length - 1);
            cityPicker.setWrapSelectorWheel(true);
            cityPicker.setDisplayedValues(cities);
        } catch (Exception e) {
            cityPicker.setDisplayedValues(cities);
            cityPicker.setMinValue(0);
            cityPicker.setMaxValue(cities.length - 1);
            cityPicker.setWrapSelectorWheel(true);
        }
        boolean flag = false;
        // The first city whose name equals the stored one is selected, and its counties are loaded
        // at once.
        for (int i = 0; i < cities.length; i++) {
            if (cities[i].equals(selectedRegion[1])) {
                cityPicker.setValue(i);
                updateCounties(provinceIndex, i);
                flag = true;
                break;
            }
        }
        if (!flag) {
            // 为空
            if (selectedRegion[1].equals(""))
                selectedRegion[1] = cities[0];
            // When no city matches, the wheel goes to index 0 and the first city's counties are
            // loaded.
            cityPicker.setValue(0);
            updateCounties(provinceIndex, cityPicker.getValue());
        }
    }

    // 设置地区滚轮
    private void updateCounties(int provinceIndex, int cityIndex) {
        List<String> arrCountries;
        if (provinceIndex != 0) {
            arrCountries = cityData.getData().get(provinceIndex).getCity().get(cityIndex).getCounty();
        } else {
            arrCountries = cityData.getData().get(0).getCity().get(cityIndex).getCounty();
        }
        String countries[] = new String[arrCountries.size()];
        for (int i = 0; i < countries.length; i++) {
            countries[i] = arrCountries.get(i).toString();
        }
        try {
            countyPicker.setMinValue(0);
            countyPicker.setMaxValue(countries.length - 1);
            countyPicker.setWrapSelectorWheel(true);
            countyPicker.setDisplayedValues(countries);
        } catch (Exception e) {
            countyPicker.setDisplayedValues(countries);
            countyPicker.setMinValue(0);
            countyPicker.setMaxValue(countries.length - 1);
            countyPicker.setWrapSelectorWheel(true);
        }
        boolean flag = false;
        for (int i = 0; i < countries.length; i++) {
            if (countries[i].equals(selectedRegion[2])) {
                countyPicker.setValue(i);
                flag = true;
                break;
            }
        }
        if (!flag) {
            // Only an empty county name is filled with the first county.
            if (selectedRegion[2].equals("")) {
                selectedRegion[2] = countries[0];
            }
            countyPicker.setValue(0);

        }

    }

    @Override
    public void onClick(View v) {
        // The listener receives the three names joined with commas, for example "A,B,C"; the
        // dialog is dismissed whether or not a listener is set.
        if (v.getId() == R.id.location_picker_btn_confirm) {
            if (listener != null && selectedRegion!=null && selectedRegion.length!=0 && selectedRegion.length!=0 && selectedRegion.length!=0) {
                listener.onLocationPicked(selectedRegion[0] + "," + selectedRegion[1] + "," + selectedRegion[2]);
            }
            dismiss();
        }
    }

    // 选择变化事件
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        int i;
        List<CityEntity.Data.City> cities;
        // The wheel's view id decides which levels change; a higher level always resets the names
        // below it.
        switch (picker.getId()) {
            //  cityPicker
            case R.id.loction_picker_city: {
                i = provincePicker.getValue();
                cities = cityData.getData().get(i).getCity();
                // Stores the new city name, reloads its counties, then sets the county name to
                // that city's first county.
                selectedRegion[1] = cities.get(cityPicker.getValue()).getName();
                updateCounties(provincePicker.getValue(), cityPicker.getValue());
                selectedRegion[2] = cities.get(cityPicker.getValue()).getCounty().get(0).toString();
                break;
            }
            // countyPicker
            case R.id.loction_picker_county: {
                i = provincePicker.getValue();
                cities = cityData.getData().get(i).getCity();
                int j = cityPicker.getValue();
                List<String> counties = cities.get(j).getCounty();
                // A county change touches only index 2.
                selectedRegion[2] = counties.get(countyPicker.getValue()).toString();
                break;
            }
            // provincePicker
            case R.id.loction_picker_province: {
                List<CityEntity.Data> provinceArray = cityData.getData();
                // updateCities runs before the city and county names are reset to the new
                // province's first city and that city's first county.
                selectedRegion[0] = provinceArray.get(provincePicker.getValue()).getName();
                updateCities(provincePicker.getValue());
                selectedRegion[1] = provinceArray.get(provincePicker.getValue()).getCity().get(0).getName();
                selectedRegion[2] = provinceArray.get(provincePicker.getValue())
                        .getCity().get(0).getCounty().get(0).toString();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Stays null until setLocationPickListener is called; while it is null, confirm only
     * dismisses.
     */
    private LocationPickListener listener;

    public void setLocationPickListener(LocationPickListener listener) {
        this.listener = listener;
    }

    /**
     * location is three names joined by commas in the order province, city, county.
     */
    public interface LocationPickListener {
        void onLocationPicked(String location);
    }

}
