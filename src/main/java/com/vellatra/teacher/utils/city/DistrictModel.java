/*
 * Holds one district's name and zipcode, both set only by the constructor; the no-argument
 * constructor leaves them null.
 */
package com.vellatra.teacher.utils.city;

public class DistrictModel {
    private String name;
    private String zipcode;

    public DistrictModel() {
    }

    public DistrictModel(String name, String zipcode) {
        this.name = name;
        this.zipcode = zipcode;
    }

    public String getName() {
        return name;
    }

    public String getZipcode() {
        return zipcode;
    }
}
