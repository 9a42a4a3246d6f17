/*
 * Builds a centered modal that lets the user pick a city either from a fixed four-column grid or
 * from two linked spinners, which are filled by parsing an XML asset off the main thread.
 * createDialog must run before showDialog, because it sets the content view and attaches every
 * listener. It returns this so the two calls can be chained. The grid and the spinners share the
 * two-slot select array and the grid adapter's isSelect, and each kind of pick clears the other's
 * marker. The confirm button reads both to decide which name reaches OnMainAddressListener.
 */
package com.vellatra.teacher.utils

import android.app.Dialog
import android.content.Context
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vellatra.teacher.R
import com.vellatra.teacher.adapter.Text2Adapter
import com.vellatra.teacher.removeLastWord
import com.vellatra.teacher.utils.adapter.MultiItemTypeAdapter
import com.vellatra.teacher.utils.city.DistrictModel
import com.vellatra.teacher.utils.city.XmlParserHandler
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.xml.parsers.SAXParserFactory

class ShowMainAddressDialog(val context: Context) {

    private val dialog: Dialog = Dialog(context)

    /**
     * Maps each province name to its city names and is filled by getAreaInfo on a background
     * thread. Province spinner entries follow this map's key order, which a HashMap does not tie
     * to the order in the XML.
     */
    internal val mCitesDataMap = HashMap<String, Array<String>>()
    /**
     * Maps each city name to its district names; a later city with the same name overwrites the
     * earlier entry.
     */
    private val mDistrictDatasMap = HashMap<String, Array<String>>()
    /**
     * Keyed by district name alone, so districts with the same name keep only the last zip code
     * parsed.
     */
    private val mZipCodeDataMap = HashMap<String, String>()

    private var mProvinceData: ArrayList<String>? = null
    /**
     * Receives the confirmed city; while it is null, confirm only dismisses the dialog.
     */
    var mOnMainAddressDialog: OnMainAddressListener? = null

    fun createDialog(v: ViewGroup): ShowMainAddressDialog {
        val view = LayoutInflater.from(context).inflate(R.layout.view_main_address,v,false)
        dialog.setContentView(view)
        val window = dialog.window!!
        val params = window.attributes
        params.gravity = Gravity.CENTER
        window.attributes = params
        window.setBackgroundDrawableResource(R.color.transparent)
        val dm = DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(dm)
        // The width is 80% of the screen, so a 1080 px wide display gives 864 px; the height wraps
        // the content.
        dialog.window!!.setLayout((dm.widthPixels * 0.8).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.setCanceledOnTouchOutside(false)

        val rvCity = view.findViewById(R.id.rvDialog_city) as RecyclerView
        val btnConfirm = view.findViewById(R.id.btnDialog_confirm) as Button
        val ivClose = view.findViewById(R.id.ivDialog_close) as ImageView
        val spProvince = view.findViewById(R.id.spDialog_1) as AppCompatSpinner
        val spCity = view.findViewById(R.id.spDialog_2) as AppCompatSpinner
        // With four columns, the eleven preset names fill three rows (4 + 4 + 3).
        rvCity.layoutManager = GridLayoutManager(context, 4)

        // select[0]: province chosen in the first spinner, select[1]: city chosen in the second
        val select = arrayOf("", "")
        // These are the names the grid shows, and confirm indexes this same list with isSelect, so
        // the two must stay in step.
        val list = ArrayList<String>()
        list.add("上海")
        list.add("北京")
        list.add("天津")
        list.add("重庆")
        list.add("苏州")
        list.add("杭州")
        list.add("福州")
        list.add("广州")
        list.add("厦门")
        list.add("武汉")
        list.add("深圳")
        val adapter = Text2Adapter(
            context,
            R.layout.layout_popup_text,
            list,
            -1
        )
        rvCity.adapter = adapter
        adapter.setOnItemClickListener(object :
            MultiItemTypeAdapter.OnItemClickListener<String> {
            override fun onItemClick(
                view: View,
                holder: RecyclerView.ViewHolder,
                o: String,
                position: Int
            ) {
                // Clearing select[0] hands priority back to the grid, so confirm sends
                // list[position] unless a later province pick sets it again.
                select[0] = ""
                // isSelect records the tapped index, and notifyDataSetChanged redraws every cell
                // so the highlight moves.
                adapter.isSelect = position
                adapter.notifyDataSetChanged()
            }

            override fun onItemLongClick(
                view: View,
                holder: RecyclerView.ViewHolder,
                o: String,
                position: Int
            ): Boolean {
                return false
            }

        })

        // Parsing runs on a new thread and onNext is delivered on the main thread, so the spinners
        // are filled only after getAreaInfo returns. The emitted empty string is just a signal.
        // Because getAreaInfo catches its own errors, onNext still runs after a failed parse and
        // uses whatever entries were added.
        Observable.create(
            ObservableOnSubscribe<String> { emitter ->
                getAreaInfo(context)
                emitter.onNext("")
                emitter.onComplete()
            }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<String> {
                override fun onComplete() {}
                override fun onSubscribe(d: Disposable) {}
                override fun onNext(t: String) {
                    val provinceStringList = ArrayList<String>()
                    val cityStringList = ArrayList<String>()

                    // Copies the keys into a list so that spinner positions map back to province
                    // names.
                    val iterator = mCitesDataMap.keys.iterator()
                    while (iterator.hasNext()) {
                        provinceStringList.add(iterator.next())
                    }

                    var provinceAdapter = ArrayAdapter<String>(context,R.layout.spinner_item_select, provinceStringList)
                    provinceAdapter.setDropDownViewResource(R.layout.spinner_item_drop)
                    spProvince.adapter = provinceAdapter

                    // Starts empty; the province listener fills it once a province selection is
                    // reported.
                    var cityAdapter = ArrayAdapter<String>(context,R.layout.spinner_item_select,cityStringList)
                    cityAdapter.setDropDownViewResource(R.layout.spinner_item_drop)
                    spCity.adapter = cityAdapter

                    spProvince.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
                        override fun onItemSelected(
                            parent: AdapterView<*>,
                            view: View?,
                            position: Int,
                            id: Long
                        ) {
                            // Any province selection makes select[0] non-empty, so confirm then
                            // takes the spinner city over the grid.
                            select[0] = provinceStringList[position]
                            cityStringList.clear()
                            // A province with no cities yields a single empty entry, so the city
                            // spinner still holds one item.
                            val cityStringArray = if (mCitesDataMap[provinceStringList[position]].isNullOrEmpty()) arrayOf("") else mCitesDataMap[provinceStringList[position]]
                            try {
                                cityStringList.addAll(cityStringArray!!)
                                // A fresh adapter is built on every province change instead of
                                // updating the old one in place. Installing it lets the city
                                // spinner report a selection of its own, which updates select[1].
                                cityAdapter = ArrayAdapter(context,R.layout.spinner_item_select, cityStringList)
                                cityAdapter.setDropDownViewResource(R.layout.spinner_item_drop)
                                spCity.adapter = cityAdapter
                            } catch (e: NullPointerException) {
                                e.printStackTrace()
                            }
                        }

                        override fun onNothingSelected(parent: AdapterView<*>) {
                        }
                    }

                    spCity.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
                        override fun onItemSelected(
                            parent: AdapterView<*>,
                            view: View?,
                            position: Int,
                            id: Long
                        ) {
                            // Choosing a city sets isSelect to -1 to clear the grid highlight,
                            // which also sends confirm down the spinner path.
                            select[1] = cityStringList[position]
                            adapter.isSelect = -1
                            adapter.notifyDataSetChanged()
                        }

                        override fun onNothingSelected(parent: AdapterView<*>) {
                        }
                    }
                }

                override fun onError(e: Throwable) {}
            })

        btnConfirm.setOnClickListener {
            // The last province pick, or a city pick that cleared the grid, wins: send the spinner
            // city through removeLastWord. Otherwise send the grid entry at isSelect.
            if(select[0].isNotEmpty() || adapter.isSelect < 0){
                mOnMainAddressDialog?.onConfirm(select[1].removeLastWord())
            }else{
                // This branch runs only when no province has been chosen since the last grid tap
                // and isSelect is not negative. For example, tapping the third cell sets isSelect
                // to 2 and sends list[2].
                mOnMainAddressDialog?.onConfirm(list[adapter.isSelect])
            }
            // The dialog closes after every confirm, whether or not a listener is set.
            dismiss()
        }
        ivClose.setOnClickListener { dismiss() }
        return this
    }

    fun showDialog(): ShowMainAddressDialog{
        dialog.show()
        return this
    }
    fun dismiss() {
        dialog.dismiss()
    }

    /**
     * Reads the bundled XML through a SAX handler, then flattens its province, city and district
     * tree into the three maps. Any parse or I/O error is printed and swallowed, which leaves the
     * maps holding whatever was filled before the failure.
     */
    private fun getAreaInfo(context: Context) {
        val asset = context.assets
        try {
            val input = asset.open("province_data.xml")
            // 创建一个解析xml的工厂对象
            val spf = SAXParserFactory.newInstance()
            // 解析xml
            val parser = spf.newSAXParser()
            val xmlParserHandler = XmlParserHandler()
            parser.parse(input, xmlParserHandler)
            input.close()
            // 获取解析出来的数据
            val provinceList = xmlParserHandler.dataList
            mProvinceData = ArrayList()
            for (i in provinceList.indices) {
                mProvinceData!!.add(provinceList[i].name)
                val cityList = provinceList[i].cityList
                val cityNames = Array(cityList.size) { "" }
                for (j in cityList.indices) {
                    cityNames[j] = cityList[j].name
                    val districtList = cityList[j].districtList
                    val districtNameArray = Array(districtList.size) { "" }
                    val districtArray = Array(districtList.size) { DistrictModel() }
                    for (k in districtList.indices) {
                        val districtModel = DistrictModel(districtList[k].name, districtList[k].zipcode)
                        mZipCodeDataMap[districtList[k].name] = districtList[k].zipcode
                        districtArray[k] = districtModel
                        districtNameArray[k] = districtModel.name
                    }
                    mDistrictDatasMap[cityNames[j]] = districtNameArray
                }
                // Each province entry is written only after all of its cities, so a failure
                // partway through a province leaves that province out of mCitesDataMap.
                mCitesDataMap[provinceList[i].name] = cityNames
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Callback for the confirmed choice; city is either a grid entry or the spinner city passed
     * through removeLastWord.
     */
    interface OnMainAddressListener{
        fun onConfirm(city: String)
    }
}
