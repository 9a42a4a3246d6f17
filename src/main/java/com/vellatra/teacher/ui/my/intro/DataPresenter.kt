/*
 * Backs a profile-editing screen. It builds a signed multipart form from the profile fields, posts
 * it, and stores the profile locally when the reply reports success. It opens dialogs for choosing
 * sex, a three-level region and a name, and passes each choice back to the view. It also loads the
 * region hierarchy from an XML asset into maps that feed three linked wheels. Every subscription
 * goes into one CompositeDisposable that stop() disposes. The maps are filled on a background
 * thread, and getCity and getDistrict read them on the main thread only after that load has
 * finished.
 */
package com.vellatra.teacher.ui.my.intro

import android.content.Context
import android.content.res.AssetManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.test.espresso.core.internal.deps.guava.base.Optional

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.vellatra.teacher.R
import com.vellatra.teacher.base.HttpRetrofit
import com.vellatra.teacher.base.HttpService
import com.vellatra.teacher.db.UsersLocalDataSource
import com.vellatra.teacher.model.UserData
import com.vellatra.teacher.showToast
import com.vellatra.teacher.utils.BitmapUtil
import com.vellatra.teacher.utils.Logger
import com.vellatra.teacher.utils.MD5
import com.vellatra.teacher.utils.city.DistrictModel
import com.vellatra.teacher.utils.city.ProvinceModel
import com.vellatra.teacher.utils.city.XmlParserHandler
import com.vellatra.teacher.utils.schedulers.SchedulerProvider
import com.vellatra.teacher.weight.WheelView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.InputStream

import javax.xml.parsers.SAXParser
import javax.xml.parsers.SAXParserFactory

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

/**
 * The view may be null; the init block registers this presenter with it, and every callback
 * reaches the view through getView() with safe calls, except start() and the save path, which need
 * its context.
 */
class DataPresenter(private val view: DataContract.View?) : DataContract.Presenter {

    /**
     * Holds the upload, region-load and start subscriptions. Once stop() has disposed it, RxJava
     * disposes anything added later straight away, so a stopped presenter starts no further work.
     */
    private var compositeDisposable: CompositeDisposable? = null
    /**
     * Province names in file order, or null until getAreaInfo runs. A position in this list is the
     * same index the province wheel reports.
     */
    var mProvinceData : ArrayList<String>?  = null
    /**
     * City name to its district names. Because the key is the city name alone, a city name
     * repeated under another province keeps only the last one parsed.
     */
    private val mDistrictDatasMap: HashMap< String, Array<String> > = HashMap<String, Array<String> >()
    /**
     * District name to zip code, filled during parsing and read only by getZipCode.
     */
    private val mZipCodeDataMap : HashMap< String, String > = HashMap<String, String>()
    /**
     * Province name to its city names, in the order they appear in the file.
     */
    val mCitesDataMap: HashMap< String, Array<String> > = HashMap<String, Array<String> >()

    init {
        view?.setPresenter(this)
        compositeDisposable = CompositeDisposable()
    }

    fun getView(): DataContract.View?{
        return view
    }

    /**
     * The sign is the MD5 of address, city, id, name, area, sex and type joined in that order with
     * a constant suffix. Changing the order, a value or the suffix changes the sign. The image is
     * not part of the signature.
     */
    override fun toHttpUpdate(name : String, sex : String, id : String,
                              type : String, image : String, city : String,
                              address : String, area : String){
        val signBuilder = StringBuilder() ;
        val imgdataBuilder = StringBuilder() ;
        // Local images are uploaded as encoded data; remote ("http...") images are not re-sent
        if(image.length > 0){
             val http = image.substring(0,4)
            if(http != "http") {
                imgdataBuilder.append(BitmapUtil.bitmapToString(image));
            }
        }
        signBuilder.append(address).append(city).append(id).append(name).append(area).append(sex).append(type).append("SIGN_KEY_PLACEHOLDER");
        val sign = MD5.stringToMD5(signBuilder.toString());
        val actionBuilder = StringBuilder() ;
        actionBuilder.append("Modify");

        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
        // With no image, or with a remote one, no imgdata part is sent at all.
        if(imgdataBuilder.length > 0) {
            requestBody.addFormDataPart(
                "imgdata",
                null,
                RequestBody.create(
                    MediaType.parse("multipart/form-data"),
                    imgdataBuilder.toString()
                )
            )
        }
        requestBody.addFormDataPart("sign", sign)
        requestBody.addFormDataPart("address",address)
        // The area argument travels under the form name "province".
        requestBody.addFormDataPart("province",area)
        requestBody.addFormDataPart("city", city)
        requestBody.addFormDataPart("id",id)
        requestBody.addFormDataPart("name", name)
        requestBody.addFormDataPart("sex", sex)
        requestBody.addFormDataPart("type", type)
        requestBody.addFormDataPart("action", actionBuilder.toString())

        // The body is built only to turn it back into its parts, which getFileData takes as a list
        // together with the "GetInfo" argument.
        val list = requestBody.build().parts()
        val httpService = HttpRetrofit.getStringRetrofit().create(HttpService::class.java);
        compositeDisposable?.add(
            httpService.getFileData("GetInfo",list)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<String> {
                    try {
                        val json = JSONObject(it);
                        val str = json.toString();
                        Logger.d("TAG", str);
                        val ret = json.getString("ret");
                        // Only a ret of "1" counts as success. Any other value leaves the local
                        // store untouched and shows nothing. A reply that is not JSON, or that has
                        // no ret, is only printed.
                        if (ret == "1") {
                            val instance = UsersLocalDataSource.getInstance(getView()?.toContext()!!, SchedulerProvider.getInstance());
                            // The first save inserts the user and later saves update it. The
                            // stored image is the same string that was passed in, whether URL or
                            // local path.
                            if (!instance.hasData()) {
                                instance.saveUser(UserData(id, name, sex, city, address, area, type, image));
                            } else {
                                instance.updateUser(UserData(id, name, sex, city, address, area, type, image));
                            }
                        }
                    }catch (e : JSONException){
                        e.printStackTrace()
                    }
                }, Consumer<Throwable> {
                    // Network or HTTP errors land here and show a toast; if there is no view or
                    // context, nothing is shown.
                    getView()?.toContext()?.showToast("保存失败")
                },Action {
                })
        )
    }

    /**
     * Reuses the three-row avatar sheet. The bottom row is hidden, the top and centre rows become
     * the two sex options, and a tap passes that row's label to setSex and closes the sheet.
     */
    override fun showSexDialog(context : DataActivity, viewGroup : ViewGroup){
        val dialog = BottomSheetDialog(context);
        val view = LayoutInflater.from(context).inflate(R.layout.view_avatar,viewGroup,false);
        dialog.setContentView(view);
        val tvTake: TextView = view.findViewById(R.id.tvSingle_Top)
        val tvAlbum: TextView = view.findViewById(R.id.tvSingle_center)
        val tvSave: TextView = view.findViewById(R.id.tvSingle_bottom)
        val tvCancel: TextView = view.findViewById(R.id.tvSingle_cancel)
        tvCancel.setOnClickListener {
            dialog.dismiss();
        };
        tvSave.visibility = View.GONE;
        tvAlbum.text = "女";
        tvTake.text = "男";
        tvAlbum.setOnClickListener {
            getView()?.setSex("女");
            dialog.dismiss();
        };
        tvTake.setOnClickListener {
            getView()?.setSex("男");
            dialog.dismiss();
        };
        dialog.show();
    }

    override fun showAddressDialog(context : DataActivity, viewGroup : ViewGroup){
        val dialog = BottomSheetDialog(context);
        dialog.setTitle("昵称");
        val view = LayoutInflater.from(context).inflate(R.layout.view_city,viewGroup,false);
        dialog.setContentView(view);
        val areaWheel: WheelView = view.findViewById(R.id.wheel_day)
        val cityWheel: WheelView = view.findViewById(R.id.wheel_month)
        val provinceWheel: WheelView = view.findViewById(R.id.wheel_year)

        val tvCityCancel: TextView = view.findViewById(R.id.tvCity_cancel);
        val tvCityConfirm: TextView = view.findViewById(R.id.tvCity_confirm);

        tvCityCancel.setOnClickListener {
            dialog.dismiss();
        };

        tvCityConfirm.setOnClickListener{
            getView()?.setAddress(cityWheel.getSelectedText(),
                areaWheel.getSelectedText(), provinceWheel.getSelectedText());
            dialog.dismiss();
        };
        // The last index each listener acted on. They start at -1 so the first selection of any
        // index, 0 included, gets past the id != check. The province default of 0 is not recorded
        // here, so picking province 0 still reloads its cities.
        var provinceIndex = -1;
        var cityIndex = -1;
        // The XML is parsed inside map on a new thread, and the wheels are filled in the
        // subscriber on the main thread, so the maps are complete before anything reads them.
        compositeDisposable?.add(
            Observable.just("")
            .map {
                getAreaInfo(context);
                ""
            }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                // Start state is the first province, its cities with the second one selected, and
                // that city's districts with the second selected. For cities [A, B, C], the city
                // wheel shows B and the area wheel lists B's districts.
                provinceWheel.setData(mProvinceData!!);
                provinceWheel.setDefault(0);
                val cityKey : String = mProvinceData!![0];
                // the districts of the city the city wheel selects below: the second one, if there is one
                val selectCites = mCitesDataMap[cityKey]!!.let { it[if (it.size > 1) 1 else 0] };
                cityWheel.setData(getCity(cityKey))
                cityWheel.setDefault(1);
                areaWheel.setData(getDistrict(selectCites));
                areaWheel.setDefault(1);

                provinceWheel.setOnSelectListener(object : WheelView.OnSelectListener {
                    override fun endSelect(id: Int, text: String?) {
                        // A new province reloads its cities and the districts of its second city,
                        // or of its only city. An empty city list leaves both wheels showing the
                        // previous province's data.
                        if(!text.isNullOrEmpty() && id != provinceIndex) {
                            provinceIndex = id;
                            val cities = getCity(mProvinceData!![id]);
                            val area = getDistrict(cities[if (cities.size > 1) 1 else 0]);
                            if (!cities.isEmpty()) {
                                cityWheel.setData(cities);
                                areaWheel.setData(area);
                            }
                            if (cities.size > 1) {
                                cityWheel.setDefault(1);
                                areaWheel.setDefault(1);
                            } else {
                                cityWheel.setDefault(0);
                                areaWheel.setDefault(0);
                            }
                        }
                    }
                    override fun selecting(id: Int, text: String?) {
                    }
                });

                cityWheel.setOnSelectListener(object : WheelView.OnSelectListener {
                    override fun endSelect(id: Int, text: String?) {
                        // Districts are looked up by the city's display text, which matches the
                        // keys getAreaInfo stored.
                        if(!text.isNullOrEmpty() && id != cityIndex){
                            cityIndex = id;
                            //get all districts of the selected city
                            val area = getDistrict(text);
                            // An empty district list keeps the previous districts on the wheel.
                            if(!area.isEmpty()) areaWheel.setData(area);
                            if(area.size > 1) {
                                areaWheel.setDefault(1);
                            }else {
                                areaWheel.setDefault(0);
                            }
                        }
                    }
                    override fun selecting(id: Int, text: String?) {

                    }
                })
            })
        );
        dialog.setCancelable(true);
        dialog.show()
    }

    /**
     * The current name is prefilled with the cursor at the end. OK passes the text on only when it
     * has at least two characters, so "A" is dropped silently while "Al" is set.
     */
    override fun showNameDialog(context : DataActivity, viewGroup : ViewGroup, text: String){
        val builder= AlertDialog.Builder(context);
        builder.setTitle("昵称");
        val view = LayoutInflater.from(context).inflate(R.layout.view_edit,viewGroup,false);
        builder.setView(view);
        val edit : EditText = view.findViewById(R.id.vEdit);
        if(text.length>0) {
            edit.setText(text);
            edit.setSelection(text.length);
        }
        edit.setHint("请输入昵称");
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            if(edit.text.length > 1) getView()?.setName(edit.text.toString());
        }
        builder.setCancelable(true);
        builder.show()
    }

    /**
     * Reads the stored profile only if one exists. Empty Optionals are filtered out before
     * unwrapping, and the user reaches toInitView on the main thread. A null view or context here
     * throws.
     */
    override fun start() {
        val instance = UsersLocalDataSource.getInstance(getView()?.toContext()!!, SchedulerProvider.getInstance());
        if(instance.hasData()) {
            compositeDisposable?.add(
                instance.getUsers().filter(Optional<UserData>::isPresent)
                .map(Optional<UserData>::get)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer{
                    getView()!!.toInitView(it);
                })
            );
        }
    }

    /**
     * Disposing also drops an upload still in flight, so its reply never updates the local store.
     */
    override fun stop() {
        compositeDisposable?.dispose();
    }

    /**
     * Parses province_data.xml with SAX and walks provinces, then cities, then districts, filling
     * the three maps. Each call re-parses the file, builds a fresh province list and overwrites
     * entries that have the same names. Any failure is printed and the maps keep whatever was
     * filled before it.
     */
    private fun getAreaInfo(context: Context) {
        val assetManager: AssetManager = context.assets
        try {
            val inputStream: InputStream = assetManager.open("province_data.xml")
            val spf: SAXParserFactory = SAXParserFactory.newInstance()
            val sp: SAXParser = spf.newSAXParser()
            val xmlParserHandler = XmlParserHandler()
            sp.parse(inputStream, xmlParserHandler)
            inputStream.close()
            val dataList : List<ProvinceModel> = xmlParserHandler.getDataList()
            mProvinceData = ArrayList<String>()
            for(i in 0 until dataList.size){
                mProvinceData!!.add(dataList[i].getName());
                val tempCity : Array<String> = Array(dataList[i].getCityList().size){""};
                for(j in dataList[i].getCityList().indices){
                    tempCity[j] = dataList[i].getCityList()[j].getName();
                    val tempArea : Array<String> = Array(dataList[i].getCityList()[j].getDistrictList().size){""};
                    val districtList : Array<DistrictModel> = Array(dataList[i].getCityList()[j].getDistrictList().size){DistrictModel()}
                    for(k in dataList[i].getCityList()[j].getDistrictList().indices){
                        val model = DistrictModel(dataList[i].getCityList()[j].getDistrictList()[k].getName(),
                            dataList[i].getCityList()[j].getDistrictList()[k].getZipcode());
                        mZipCodeDataMap[dataList[i].getCityList()[j].getDistrictList()[k].getName()] = dataList[i].getCityList()[j].getDistrictList()[k].getZipcode();
                        districtList[k] = model;
                        tempArea[k] = model.getName();
                    }
                    mDistrictDatasMap[tempCity[j]] = tempArea;
                }
                mCitesDataMap[dataList[i].getName()] = tempCity;
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }

    /**
     * Returns a new ArrayList copy, so the wheel cannot change the map's array. A province name
     * not in the map throws a NullPointerException through !!.
     */
    fun getCity(key : String) : ArrayList<String>{
        val data : Array<String> = mCitesDataMap[key]!!
        return ArrayList<String>(data.toList());
    }

    /**
     * Works like getCity over the city-to-districts map; an unknown city name throws in the same
     * way.
     */
    fun getDistrict(key : String) : ArrayList<String>{
        val data : Array<String> = mDistrictDatasMap[key]!!
        return ArrayList<String>(data.toList());
    }

    /**
     * Returns null for a district name that was never parsed.
     */
    private fun getZipCode(key : String) : String?{
        return mZipCodeDataMap[key];
    }
}
