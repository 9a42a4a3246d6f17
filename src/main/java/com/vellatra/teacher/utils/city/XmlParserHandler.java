/*
 * Builds the province, city and district tree from SAX start tags alone. A province tag opens a
 * new ProvinceModel, each later city tag joins the latest province, and each district tag joins
 * the latest city. No end tags are handled, so nesting comes purely from document order. Other
 * tags, such as the root, fall through the switch, and getDataList returns the live list once
 * parsing is done.
 */
package com.vellatra.teacher.utils.city;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads province_data.xml: root > province(name) > city(name) > district(name, zipcode).
 * Elements are matched by qName, since the default parser is not namespace aware.
 */
public class XmlParserHandler extends DefaultHandler {
    private final List<ProvinceModel> provinceList = new ArrayList<>();
    private ProvinceModel province;
    private CityModel city;

    public List<ProvinceModel> getDataList() {
        return provinceList;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        switch (qName) {
            case "province":
                province = new ProvinceModel(attributes.getValue("name"));
                provinceList.add(province);
                break;
            case "city":
                city = new CityModel(attributes.getValue("name"));
                province.getCityList().add(city);
                break;
            case "district":
                // A missing attribute gives null from getValue, which is stored as is.
                city.getDistrictList().add(new DistrictModel(attributes.getValue("name"), attributes.getValue("zipcode")));
                break;
        }
    }
}
