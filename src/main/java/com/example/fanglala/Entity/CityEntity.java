/*
 * Nests three levels, province, city and county, with counties held as plain name strings. Every
 * list is stored and returned as given, not copied, so changes made through a getter's list show
 * in the entity.
 */
package com.example.fanglala.Entity;

import java.util.List;

/**
 * The city table that LocationPicker parses from Utils.CityData: provinces, each with its cities,
 * each with its counties.
 */
public class CityEntity {
    private List<Data> data;

    public List<Data> getData() {
        return data;
    }

    public void setData(List<Data> data) {
        this.data = data;
    }

    /**
     * One province: its name and its list of cities.
     */
    public static class Data {
        private String name;
        private List<City> city;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<City> getCity() {
            return city;
        }

        public void setCity(List<City> city) {
            this.city = city;
        }

        /**
         * One city of a province, with its county names.
         */
        public static class City {
            private String name;
            private List<String> county;

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public List<String> getCounty() {
                return county;
            }

            public void setCounty(List<String> county) {
                this.county = county;
            }
        }
    }
}
