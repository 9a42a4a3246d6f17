/*
 * A searchable, paged teacher list built like StudentFragment but with seven filters: grade,
 * subject, education, sex, teaching years, school and area. The filters are kept in string fields
 * and sent as sel1 to sel7 of a signed SearchTeacher request for 20 rows per page. Every reload
 * goes through startRefresh on swTeacher, whose onRefresh resets pageIndex to 1; load-more
 * increments it and appends. Filters change either from the SimpleWindows popup set up in
 * onActivityCreated or from the host through setSubject, setHighSchool, setArea, setAddress and
 * setNothing. Each change scrolls to the top and reloads.
 */
package com.vellatra.teacher.ui.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.vellatra.teacher.R
import com.vellatra.teacher.adapter.MainAdapter
import com.vellatra.teacher.base.HttpRetrofit
import com.vellatra.teacher.base.HttpService
import com.vellatra.teacher.model.TeacherModel
import com.vellatra.teacher.ui.teacher.TeacherActivity
import com.vellatra.teacher.utils.MD5
import com.vellatra.teacher.utils.SPUtil
import com.vellatra.teacher.utils.SimpleWindows
import com.vellatra.teacher.utils.adapter.MultiItemTypeAdapter
import com.vellatra.teacher.utils.tkrefreshlayout.RefreshListenerAdapter
import com.vellatra.teacher.utils.tkrefreshlayout.TwinklingRefreshLayout
import com.vellatra.teacher.utils.tkrefreshlayout.header.SinaRefreshView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.json.JSONException
import org.json.JSONObject
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class TeacherFragment : Fragment(),View.OnClickListener {
    private var param1: String? = null
    private var param2: String? = null
    private var listener: OnTeacherInteractionListener? = null
    /**
     * Holds the most recently parsed page. It starts empty and is the list the adapter is first
     * built on.
     */
    private var list : ArrayList<TeacherModel>? = null
    private var adapter : MainAdapter? = null
    private var mLinearLayoutManager : LinearLayoutManager? = null
    private var simpleWindows : SimpleWindows? = null
    /**
     * Filter values, each empty until chosen. getAllTeacherData sends them as sel4 sex, sel2
     * subject, sel6 school, sel1 cla, sel7 area, sel3 edu and sel5 ex.
     */
    private var sex = ""
    private var subject = ""
    private var school = ""
    private var cla = ""
    private var area = ""
    private var edu = ""
    private var ex = ""
    /**
     * The page the latest request asked for: reset to 1 on refresh and raised by one on load-more.
     */
    private var pageIndex = 1

    /**
     * The address views ask the host for a city. The four filter rows open their popups anchored
     * to themselves; showScreen gets 1 here, where StudentFragment passes 2.
     */
    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.tvTeacher_address, R.id.ivTeacher_address -> {
                listener?.onFragmentInteraction("地址", 0, "")
            }
            R.id.lyTeacher_g -> {
                simpleWindows?.showSchool(requireView().findViewById<LinearLayout>(R.id.lyTeacher_g))
            }
            R.id.lyTeacher_k -> {
                simpleWindows?.showSubject(requireView().findViewById<LinearLayout>(R.id.lyTeacher_k))
            }
            R.id.lyTeacher_s -> {
                simpleWindows?.showScreen(requireView().findViewById<LinearLayout>(R.id.lyTeacher_s), 1)
            }
            R.id.lyTeacher_n -> {
                simpleWindows?.showClass(requireView().findViewById<LinearLayout>(R.id.lyTeacher_n))
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                TeacherFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Copies the factory arguments into param1 and param2.
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_teacher, container, false)
    }


    /**
     * 设置地址
     */
    fun setAddress(city : String) {
        // Shows the new city, which getAllTeacherData reads as its city, then reloads. Ignored
        // before the view exists.
        if(view?.findViewById<TextView>(R.id.tvTeacher_address)!=null) {
            val tvTeacherAddress = view?.findViewById<TextView>(R.id.tvTeacher_address)
            tvTeacherAddress?.text = city
            view?.findViewById<TwinklingRefreshLayout>(R.id.swTeacher)?.startRefresh()
        }
    }

    /**
     * 设置回退空值
     */
    fun setNothing() {
        // Clears all seven filters and restores the three row placeholders, but leaves the city
        // and the search text untouched. It then reloads from the top.
        if(view?.findViewById<TwinklingRefreshLayout>(R.id.swTeacher)!=null) {
            sex = ""
            subject = ""
            school = ""
            cla = ""
            area = ""
            edu = ""
            ex = ""

            val tvTeacherK = view?.findViewById<TextView>(R.id.tvTeacher_k)
            tvTeacherK?.text = "科目"
            val tvTeacherG = view?.findViewById<TextView>(R.id.tvTeacher_g)
            tvTeacherG?.text = "高校"
            val tvTeacherN = view?.findViewById<TextView>(R.id.tvTeacher_n)
            tvTeacherN?.text = "年级"

            view?.findViewById<TwinklingRefreshLayout>(R.id.swTeacher)?.startRefresh()
            mLinearLayoutManager?.scrollToPosition(0)
        }
    }

    /**
     * 设置科目
     */
    fun setSubject(subject : String, index: Int) {
        // Sets the subject filter from outside the popup and hands index to simpleWindows so its
        // selection matches. An empty subject shows the "科目" placeholder.
        if(view?.findViewById<TextView>(R.id.tvTeacher_k)!=null) {
            val tvTeacherK = view?.findViewById<TextView>(R.id.tvTeacher_k)
            tvTeacherK?.text = if(subject.isEmpty()) "科目" else subject
            this.subject = subject
            simpleWindows?.setSubjectIndex(index)

            view?.findViewById<TwinklingRefreshLayout>(R.id.swTeacher)?.startRefresh()
            mLinearLayoutManager?.scrollToPosition(0)
        }
    }

    /**
     * 设置高校
     */
    fun setHighSchool(s : String, index : Int) {
        // Same pattern for the school filter, with "高校" as the empty placeholder and index passed
        // to setSchoolIndex.
        if(view?.findViewById<TextView>(R.id.tvTeacher_g)!=null) {
            val tvTeacherG = view?.findViewById<TextView>(R.id.tvTeacher_g)
            tvTeacherG?.text = if(s.isEmpty()) "高校" else s
            this.school = s
            simpleWindows?.setSchoolIndex(index)

            view?.findViewById<TwinklingRefreshLayout>(R.id.swTeacher)?.startRefresh()
            mLinearLayoutManager?.scrollToPosition(0)
        }
    }

    /**
     * 设置地区
     */
    fun setArea(s : String, index : Int) {
        // The area filter has no row label of its own. tvTeacher_g is checked only to confirm the
        // view exists before the filter is stored, synced to the popup and reloaded.
        if(view?.findViewById<TextView>(R.id.tvTeacher_g)!=null) {
            area = s
            simpleWindows?.setAreaIndex(index)

            view?.findViewById<TwinklingRefreshLayout>(R.id.swTeacher)?.startRefresh()
            mLinearLayoutManager?.scrollToPosition(0)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val vTop = view?.findViewById<View>(R.id.vTeacher_top)
        vTop?.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, getStatusBarHeight().toInt())

        val tvAddress = view?.findViewById<TextView>(R.id.tvTeacher_address)
        // The stored city seeds the address text that every request reads.
        tvAddress?.text = SPUtil.get(activity!!, "app_select_city", "")

        var headerView = SinaRefreshView(activity)
        view?.findViewById<TwinklingRefreshLayout>(R.id.swTeacher)?.setHeaderView(headerView)
        view?.findViewById<TwinklingRefreshLayout>(R.id.swTeacher)?.setOnRefreshListener(object: RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                pageIndex = 1
                getAllTeacherData(pageIndex)
            }

            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout) {
                // Raised before the request, so the request asks for the page after the last one
                // loaded.
                pageIndex ++
                getAllTeacherData(pageIndex)
            }
        })

        simpleWindows = SimpleWindows(activity!!)
        simpleWindows?.setOnScreenListener(object : SimpleWindows.OnScreenListener() {
            // Reset clears the four screen-popup filters (edu, sex, ex, area) but keeps subject,
            // school and grade, then reloads.
            override fun reset() {
                super.reset()
                edu = ""
                sex = ""
                ex = ""
                area = ""
                view?.findViewById<TwinklingRefreshLayout>(R.id.swTeacher)?.startRefresh()
            }

            // Labels map to filters: 1 subject, 2 school, 3 to 5 grade, 6 edu, 7 sex, 8 ex, 9
            // area. Each choice ends with a reload from page 1 and a scroll to the top.
            override fun onSelect(text: String, label: Int) {
                when(label) {
                    1 -> {
                        val tvTeacherK = view?.findViewById<TextView>(R.id.tvTeacher_k)
                        tvTeacherK?.text = if(text.isEmpty()) "科目" else text
                        // The label shows "不限" when chosen, but the filter sent is empty, the same
                        // as choosing no subject.
                        subject = if(text == "不限" || text.isEmpty()) "" else text
                    }
                    2 -> {
                        val tvTeacherG = view?.findViewById<TextView>(R.id.tvTeacher_g)
                        tvTeacherG?.text = if(text.isEmpty()) "高校" else text
                        school = text
                    }
                    3,4,5 -> {
                        cla = text
                        val tvTeacherN = view?.findViewById<TextView>(R.id.tvTeacher_n)
                        tvTeacherN?.text = if(text.isEmpty()) "年级" else text
                    }
                    6 -> {
                        edu = text
                    }
                    7 -> {
                        sex = text
                    }
                    8 -> {
                        ex = text
                    }
                    9 -> {
                        // Choosing "其他" sends an empty area filter.
                        area = if(text == "其他") "" else text
                    }
                }
                view?.findViewById<TwinklingRefreshLayout>(R.id.swTeacher)?.startRefresh()
                mLinearLayoutManager?.scrollToPosition(0)
            }
        })

        // list must exist before the adapter is built on list!!.
        initData()

        mLinearLayoutManager = LinearLayoutManager(activity)
        view?.findViewById<RecyclerView>(R.id.rvTeacher)?.layoutManager = mLinearLayoutManager
        adapter = MainAdapter(activity!!, R.layout.layout_main_item, list!!)
        view?.findViewById<RecyclerView>(R.id.rvTeacher)?.adapter = adapter

        adapter?.setOnItemClickListener(object  : MultiItemTypeAdapter.OnItemClickListener<TeacherModel> {
            override fun onItemClick(view: View, holder: RecyclerView.ViewHolder, data: TeacherModel, position: Int) {
                val intent = Intent(activity, TeacherActivity::class.java)
                intent.putExtra("data", data)
                startActivity(intent)
            }

            override fun onItemLongClick(view: View, holder: RecyclerView.ViewHolder, data: TeacherModel, position: Int): Boolean {
                return false
            }
        })

        // Only Go and Search are consumed. They hide the keyboard if it is active and reload with
        // the typed keyword; any other action returns false.
        view?.findViewById<EditText>(R.id.etTeacher_search)?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                when (actionId) {
                    EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_SEARCH -> {
                        val imm = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        if (imm.isActive) {
                            imm.hideSoftInputFromWindow(v.applicationWindowToken, 0)
                        }
                        view?.findViewById<TwinklingRefreshLayout>(R.id.swTeacher)?.startRefresh()
                        return true
                    }
                }
                return false
            }
        })

        view?.findViewById<LinearLayout>(R.id.lyTeacher_g)?.setOnClickListener(this)
        view?.findViewById<LinearLayout>(R.id.lyTeacher_k)?.setOnClickListener(this)
        view?.findViewById<LinearLayout>(R.id.lyTeacher_s)?.setOnClickListener(this)
        view?.findViewById<LinearLayout>(R.id.lyTeacher_n)?.setOnClickListener(this)
        view?.findViewById<TextView>(R.id.tvTeacher_address)?.setOnClickListener(this)
        view?.findViewById<ImageView>(R.id.ivTeacher_address)?.setOnClickListener(this)

        // First load, started after every listener and the adapter are attached.
        view?.findViewById<TwinklingRefreshLayout>(R.id.swTeacher)?.startRefresh()
    }

    /**
     * 初始化数据
     */
    private fun initData() {
        list = ArrayList()
    }

    /**
     * 获取状态栏高度
     */
    private fun getStatusBarHeight(): Float {
        var result = 0f
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimension(resourceId)
        }
        return result
    }

    /**
     * 获取所有老师
     */
    private fun getAllTeacherData(page : Int) {
        // All inputs are read at call time, so a reload uses the current address text, keyword and
        // filter fields.
        val tvTeacherAddress = view?.findViewById<TextView>(R.id.tvTeacher_address)
        val city = tvTeacherAddress?.text.toString()

        val httpService = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
        val etSearch = view?.findViewById<EditText>(R.id.etTeacher_search)
        val searchText = etSearch?.text.toString()

        // LinkedHashMap keeps the keys in insertion order, with sign first.
        var info = LinkedHashMap<String, String>()
        // The sign joins city, page, the row count "20", the keyword and sel1 to sel7 in order,
        // then a constant suffix. For example, city C on page 2 with keyword "math" and only
        // subject S set hashes C + "2" + "20" + "math" + S + suffix.
        info["sign"] = MD5.stringToMD5(city+page+"20"+searchText+this.cla+this.subject+this.edu+this.sex+this.ex+this.school+this.area+"SIGN_SALT_PLACEHOLDER")
        info["city"] = city //城市
        info["page"] = page.toString() //页码
        info["pageCount"] = "20" //数值
        info["search"] = searchText //搜索
        info["sel1"] = this.cla //年级
        info["sel2"] = this.subject //科目
        info["sel3"] = this.edu //学历
        info["sel4"] = this.sex //性别
        info["sel5"] = this.ex //教龄
        info["sel6"] = this.school //高校
        info["sel7"] = this.area //地区
        info["action"] = "SearchTeacher"
        httpService.getDatas("GetInfo", info)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object :Subscriber<String> {
                    var subscription : Subscription? = null
                    override fun onSubscribe(s: Subscription?) {
                        // Two items are requested, but onNext cancels after handling the first.
                        // onNext therefore finishes the refresh animations itself instead of
                        // waiting for onComplete.
                        s?.request(2)
                        subscription = s
                    }

                    override fun onNext(t: String?) {
                        try {
                            val json = JSONObject(t)
                            when (json.getString("ret")) {
                                "1" -> {
                                    val gson = Gson()
                                    val listType = object : TypeToken<List<TeacherModel>>() {}.type
                                    // list now holds only this page. Page 1 replaces the adapter
                                    // rows with it; later pages are appended.
                                    list = gson.fromJson<ArrayList<TeacherModel>>(json.optString("teacherInfoList"), listType)
                                    if(page == 1)
                                        adapter?.setmDatas(list!!)
                                    else
                                        adapter?.getDatas()?.addAll(list!!)
                                    adapter?.notifyDataSetChanged()
                                }
                                else -> {
                                    // A ret other than "1" clears list only on page 1; on later
                                    // pages nothing changes.
                                    if(page == 1) {
                                        list?.clear()
                                        adapter?.notifyDataSetChanged()
                                    }
                                }
                            }
                        } catch (e: JSONException) {
                            // A JSON error or a NullPointerException while parsing clears list on
                            // any page.
                            e.printStackTrace()
                            list?.clear()
                            adapter?.notifyDataSetChanged()
                        } catch(e : NullPointerException) {
                            e.printStackTrace()
                            list?.clear()
                            adapter?.notifyDataSetChanged()
                        }
                        // The error view follows what the adapter holds, so an empty later page
                        // leaves the rows already shown.
                        if(adapter?.getDatas().isNullOrEmpty()) {
                            if(view?.findViewById<LinearLayout>(R.id.flTeacher_error)!=null) {
                                view?.findViewById<LinearLayout>(R.id.flTeacher_error)?.visibility = View.VISIBLE
                            }
                        } else {
                            if(view?.findViewById<LinearLayout>(R.id.flTeacher_error)!=null) {
                                view?.findViewById<LinearLayout>(R.id.flTeacher_error)?.visibility = View.GONE
                            }
                        }
                        if(view?.findViewById<TwinklingRefreshLayout>(R.id.swTeacher)!=null) {
                            view?.findViewById<TwinklingRefreshLayout>(R.id.swTeacher)?.finishLoadmore()
                            view?.findViewById<TwinklingRefreshLayout>(R.id.swTeacher)?.finishRefreshing()
                        }
                        subscription?.cancel()
                    }

                    // A network failure clears list on any page, then picks the error view from
                    // what the adapter still holds.
                    override fun onError(t: Throwable?) {
                        list?.clear()
                        adapter?.notifyDataSetChanged()
                        if(adapter?.getDatas().isNullOrEmpty()) {
                            if(view?.findViewById<LinearLayout>(R.id.flTeacher_error)!=null) {
                                view?.findViewById<LinearLayout>(R.id.flTeacher_error)?.visibility = View.VISIBLE
                            }
                        } else {
                            if(view?.findViewById<LinearLayout>(R.id.flTeacher_error)!=null) {
                                view?.findViewById<LinearLayout>(R.id.flTeacher_error)?.visibility = View.GONE
                            }
                        }
                        if(view?.findViewById<TwinklingRefreshLayout>(R.id.swTeacher)!=null) {
                            view?.findViewById<TwinklingRefreshLayout>(R.id.swTeacher)?.finishLoadmore()
                            view?.findViewById<TwinklingRefreshLayout>(R.id.swTeacher)?.finishRefreshing()
                        }
                        subscription?.cancel()
                    }

                    // Ends both animations the same way onNext does, if completion is signalled
                    // before the cancel.
                    override fun onComplete() {
                        if(view?.findViewById<TwinklingRefreshLayout>(R.id.swTeacher)!=null) {
                            view?.findViewById<TwinklingRefreshLayout>(R.id.swTeacher)?.finishLoadmore()
                            view?.findViewById<TwinklingRefreshLayout>(R.id.swTeacher)?.finishRefreshing()
                        }
                    }

                })
    }

    /**
     * The host must implement OnTeacherInteractionListener, or attaching fails with a
     * RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnTeacherInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * This fragment sends only the type "地址", with index 0 and empty text.
     */
    interface OnTeacherInteractionListener {
        fun onFragmentInteraction(type: String, index: Int, text : String)
    }
}
