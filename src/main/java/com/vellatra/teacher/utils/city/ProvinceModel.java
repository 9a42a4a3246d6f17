/*
 * Holds a province's name and a mutable city list that starts empty and that callers fill through
 * getCityList.
 */
package com.vellatra.teacher.utils.city;

import java.util.ArrayList;
import java.util.List;

public class ProvinceModel {
    private String name;
    private List<CityModel> cityList = new ArrayList<>();

    public ProvinceModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<CityModel> getCityList() {
        return cityList;
    }
}
