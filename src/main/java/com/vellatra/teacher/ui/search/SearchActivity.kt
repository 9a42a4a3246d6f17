/*
 * Runs a teacher search from a text box and lists the results. onCreate sets up a pull-to-refresh
 * layout, a RecyclerView backed by MainAdapter over the list field, and the keyboard search
 * action, and both the refresh gesture and the search key call getAllTeacherData. That method
 * builds a signed parameter map from the query, the stored city and seven filter fields, and sends
 * it through HttpService. It then parses the JSON reply on the main thread and swaps in the
 * adapter's data. The error panel and refresh spinner are updated after every reply or failure,
 * and tapping a row opens TeacherActivity with the chosen TeacherModel.
 */
package com.vellatra.teacher.ui.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.vellatra.teacher.R
import com.vellatra.teacher.removeLastWord
import com.vellatra.teacher.adapter.MainAdapter
import com.vellatra.teacher.base.BaseActivity
import com.vellatra.teacher.base.HttpRetrofit
import com.vellatra.teacher.base.HttpService
import com.vellatra.teacher.model.TeacherModel
import com.vellatra.teacher.ui.teacher.TeacherActivity
import com.vellatra.teacher.utils.MD5
import com.vellatra.teacher.utils.SPUtil
import com.vellatra.teacher.utils.adapter.MultiItemTypeAdapter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_search.*

import org.json.JSONException
import org.json.JSONObject
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription

class SearchActivity : BaseActivity() {
    /**
     * These filter fields are sent as sel1 to sel7 and are also part of the signed string, so any
     * change to one must be made in both places and in the same order.
     */
    private var subject = ""//科目
    private var school = ""//学校名称
    private var classFilter = ""//班级
    private var area = ""//地区
    private var educationFilter = ""//学历
    private var sex = ""//性别
    private var expertiseFilter = ""//特长
    /**
     * Holds the rows shown; onNext replaces it with the parsed reply, so after a search it may
     * point to a different list object.
     */
    private var list: ArrayList<TeacherModel>? = null
    private var adapter: MainAdapter? = null
    private var mCompositeDisposable: CompositeDisposable? = null
    override fun getContentViewId(): Int {
        return R.layout.activity_search
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mCompositeDisposable = CompositeDisposable()
        swSearch.setColorSchemeResources(R.color.colorAccent)
        // Pulling down repeats the search with the current text and filters, and the layout starts
        // its own spinner for this path.
        swSearch.setOnRefreshListener { getAllTeacherData() }
        list = ArrayList()
        rvSearch.layoutManager = LinearLayoutManager(this)
        // The adapter starts with the empty list created above, and later results are handed over
        // with setmDatas.
        adapter = MainAdapter(this, R.layout.layout_main_item, list!!)
        rvSearch.adapter = adapter

        adapter?.setOnItemClickListener(object :
                MultiItemTypeAdapter.OnItemClickListener<TeacherModel> {
            override fun onItemClick(
                view: View,
                holder: RecyclerView.ViewHolder,
                o: TeacherModel,
                position: Int
            ) {
                val intent = Intent(this@SearchActivity, TeacherActivity::class.java)
                // The whole TeacherModel is passed under the "data" key, so it must be a type that
                // an Intent extra accepts.
                intent.putExtra("data", o)
                startActivity(intent)
            }

            override fun onItemLongClick(
                view: View,
                holder: RecyclerView.ViewHolder,
                o: TeacherModel,
                position: Int
            ): Boolean {
                // Returning false leaves long presses unhandled.
                return false
            }
        })
        etSearch.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO) {
                val manager = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                if (manager.isActive) {
                    manager.hideSoftInputFromWindow(v.applicationWindowToken, 0)
                }
                // Unlike a pull, this path does not start the spinner itself, so it is switched on
                // by hand before loading.
                swSearch.isRefreshing = true
                getAllTeacherData()
                return@setOnEditorActionListener true
            }
            false
        }
        ivSearch_back.setOnClickListener { finish() }
    }

    override fun onStop() {
        super.onStop()
        if (mCompositeDisposable != null) {
            if (mCompositeDisposable!!.isDisposed) mCompositeDisposable?.clear()
        }
    }

    /**
     * 获取符合筛选条件的老师信息
     */
    private fun getAllTeacherData() {
        var subscription: Subscription? = null
        // The city comes from the saved selection, falls back to the saved locality and then to an
        // empty string, and is passed through removeLastWord.
        val city =
            removeLastWord(SPUtil.get(this, "app_select_city", SPUtil.get(this, "Address_Locality", "")))
        val map = mutableMapOf<String, String>()
        val searchStr = etSearch.text.toString()
        // The signature is the MD5 of the city, a fixed literal, the query, the seven filters in
        // sel1 to sel7 order and a fixed suffix. Page, pageCount and action are not part of it,
        // and reordering or dropping any piece changes the hash.
        val sign = MD5.stringToMD5(
            city + "1100" + searchStr + classFilter + subject
                    + educationFilter + sex + expertiseFilter + school
                    + area + "yqjr!@#"
        )
        map["sign"] = sign
        map["city"] = city
        map["page"] = "1"
        map["pageCount"] = "100"
        map["search"] = searchStr
        map["sel1"] = classFilter
        map["sel2"] = subject
        map["sel3"] = educationFilter
        map["sel4"] = sex
        map["sel5"] = expertiseFilter
        map["sel6"] = school
        map["sel7"] = area
        map["action"] = "SearchTeacher"
        // The request runs on a new thread and the callbacks return on the main thread, so the
        // views can be touched directly in them.
        HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
            .getDatas("GetInfo", map)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Subscriber<String?> {
                override fun onSubscribe(s: Subscription?) {
                    // Two items are requested, but onNext cancels after the first reply, so one
                    // response is handled per search.
                    s?.request(2)
                    // Stored so that onNext and onError can cancel the stream once they have
                    // handled a result.
                    subscription = s
                }

                override fun onNext(t: String?) {
                    try {
                        val json = JSONObject(t!!)
                        val ret = json.getString("ret")
                        // Only a ret of "1" loads teacherInfoList; any other value clears the
                        // rows.
                        if (ret == "1") {
                            val gson = Gson()
                            // Gson builds a new list from the teacherInfoList string using
                            // TeacherListTypeToken to carry the generic element type.
                            list = gson.fromJson(
                                json.optString("teacherInfoList"),
                                TeacherListTypeToken().type
                            )
                            adapter?.setmDatas(list!!)
                            adapter?.notifyDataSetChanged()
                        } else {
                            list?.clear()
                            adapter?.notifyDataSetChanged()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        list?.clear()
                        adapter?.notifyDataSetChanged()
                    } catch (e: NullPointerException) {
                        e.printStackTrace()
                    }
                    // The error panel shows whenever no rows remain, whether from an empty reply,
                    // a ret other than "1" or a parse failure.
                    if (list.isNullOrEmpty()) {
                        flSearch_error.visibility = View.VISIBLE
                    } else {
                        flSearch_error.visibility = View.GONE
                    }
                    swSearch.isRefreshing = false
                    // Cancelling after the first reply means onComplete may never run, which is
                    // why the spinner is also stopped here.
                    subscription?.cancel()
                }

                // A network or stream failure clears the rows, so on this path the error panel is
                // always shown.
                override fun onError(t: Throwable?) {
                    list?.clear()
                    adapter?.notifyDataSetChanged()
                    if (list.isNullOrEmpty()) {
                        flSearch_error.visibility = View.VISIBLE
                    } else {
                        flSearch_error.visibility = View.GONE
                    }
                    swSearch.isRefreshing = false
                    subscription?.cancel()

                }

                override fun onComplete() {
                    // Reached only if the stream ends before it has been cancelled.
                    swSearch.isRefreshing = false
                }
            })
    }
}
