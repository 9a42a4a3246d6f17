/*
 * Loads a province, city and district hierarchy from a bundled XML asset into lookup maps, then
 * answers name-based queries from them. getAreaInfo must run first: until then getCity and
 * getDistrict throw on their non-null assertion, city is empty and getZipCode returns null.
 * Province names map to their city names, city names to their district names, and district names
 * to zip codes.
 */
package com.vellatra.teacher.utils

import android.content.Context
import com.vellatra.teacher.utils.city.CityModel
import com.vellatra.teacher.utils.city.DistrictModel
import com.vellatra.teacher.utils.city.ProvinceModel
import com.vellatra.teacher.utils.city.XmlParserHandler
import java.util.Collections
import javax.xml.parsers.SAXParserFactory

class CityUtil {
    // 所有省
    private var mProvinceData: ArrayList<String>? = null

    // 所有市
    private val mCitesDataMap = HashMap<String, Array<String>>()

    // 所有区县
    private val mDistrictDatasMap = HashMap<String, Array<String>>()

    // 所有邮政编码
    private val mZipCodeDataMap = HashMap<String, String>()

    /**
     * 初始化数据
     *
     * @param context context
     */
    fun getAreaInfo(context: Context) {
        val assetManager = context.assets
        try {
            // The asset is parsed with a SAX parser, and the handler's dataList is read only after
            // parse returns.
            val inputStream = assetManager.open("province_data.xml")
            val spf = SAXParserFactory.newInstance()
            val parser = spf.newSAXParser()
            val handler = XmlParserHandler()
            parser.parse(inputStream, handler)
            inputStream.close()
            val provinces: List<ProvinceModel> = handler.dataList
            mProvinceData = ArrayList()
            for (i in provinces.indices) {
                mProvinceData!!.add(provinces[i].name)
                val cities: List<CityModel> = provinces[i].cityList
                val cityNames = Array(cities.size) { "" }
                for (j in cities.indices) {
                    cityNames[j] = cities[j].name
                    val district: List<DistrictModel> = cities[j].districtList
                    val districtNames = Array(district.size) { "" }
                    val districtModels =
                        arrayOfNulls<DistrictModel>(district.size)
                    for (k in districtModels.indices) {
                        districtModels[k] = DistrictModel()
                    }
                    for (k in district.indices) {
                        val districtModel = DistrictModel(district[k].name, district[k].zipcode)
                        // Keyed by district name alone, so when two districts share a name, the
                        // zip code of the one parsed last is kept.
                        mZipCodeDataMap[district[k].name] = district[k].zipcode
                        districtModels[k] = districtModel
                        districtNames[k] = districtModel.name
                    }
                    // Keyed by city name alone, so if a city name appears again in another
                    // province, its district array replaces the earlier one.
                    mDistrictDatasMap[cityNames[j]] = districtNames
                }
                mCitesDataMap[provinces[i].name] = cityNames
            }
        } catch (e: Throwable) {
            // Any failure is only printed, which leaves whatever entries were stored before it.
            e.printStackTrace()
        }
    }

    /**
     * 获取某省的所有市
     */
    fun getCity(key: String): ArrayList<String> {
        // Throws NullPointerException for a province name that was not loaded; the returned list
        // is new, so callers may change it without touching the stored array.
        val city = mCitesDataMap[key]!!
        val arrayList = ArrayList<String>()
        Collections.addAll(arrayList, *city.copyOf())
        return arrayList
    }

    val city: ArrayList<String>
        get() {
            val city: ArrayList<String> = ArrayList()
            for (item in mCitesDataMap.entries) {
                city.addAll(item.value)
            }
            return city
        }

    /**
     * 获取某市的所有区县
     */
    fun getDistrict(key: String): ArrayList<String> {
        // Throws NullPointerException for a city name that was not loaded.
        val district = mDistrictDatasMap[key]!!
        val arrayList = ArrayList<String>()
        Collections.addAll(arrayList, *district.copyOf())
        return arrayList
    }

    /**
     * 获取区县的邮政编码
     */
    fun getZipCode(key: String): String? {
        return mZipCodeDataMap[key]
    }
}
