/*
 * Holds a city name and its districts. The list starts empty and getDistrictList returns it
 * directly, so callers add districts to that same list.
 */
package com.vellatra.teacher.utils.city;

import java.util.ArrayList;
import java.util.List;

public class CityModel {
    private String name;
    private List<DistrictModel> districtList = new ArrayList<>();

    public CityModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<DistrictModel> getDistrictList() {
        return districtList;
    }
}
