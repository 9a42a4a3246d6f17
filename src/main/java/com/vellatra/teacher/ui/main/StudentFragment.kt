/*
 * A searchable, paged list of student demands. The city comes from tvStudent_address, the keyword
 * from etStudent_search and five filters from a SimpleWindows popup. All of them go into a signed
 * SearchStudent request for 20 rows per page. Every reload goes through
 * TwinklingRefreshLayout.startRefresh, whose onRefresh resets pageIndex to 1; load-more fetches
 * the next page and appends it to the adapter. Filter, search and address changes, whether made
 * here or by the host through setAddress and setNothing, all end in startRefresh. Tapping a row
 * opens StudentActivity with its qId.
 */
package com.vellatra.teacher.ui.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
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
import com.vellatra.teacher.R
import com.vellatra.teacher.adapter.MainStudentAdapter
import com.vellatra.teacher.base.HttpRetrofit
import com.vellatra.teacher.base.HttpService
import com.vellatra.teacher.model.Demand
import com.vellatra.teacher.ui.student.StudentActivity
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

/**
 * Bundle keys written by newInstance and read back in onCreate.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class StudentFragment : Fragment() , View.OnClickListener {
    /**
     * Each filter row opens its popup anchored to itself; showScreen gets 2 here and 1 in
     * TeacherFragment. Both address views ask the host to pick a city.
     */
    override fun onClick(v: View?) {//点击事件
        when (v?.id) {
            R.id.lyStudent_n -> simpleWindows?.showClass(requireView().findViewById(R.id.lyStudent_n))
            R.id.lyStudent_k -> simpleWindows?.showSubject(requireView().findViewById(R.id.lyStudent_k))
            R.id.lyStudent_s -> simpleWindows?.showScreen(requireView().findViewById(R.id.lyStudent_s),2)
            R.id.tvStudent_address -> listener?.onFragmentInteraction("地址",0,"")
            R.id.ivStudent_address -> listener?.onFragmentInteraction("地址",0,"")
        }
    }
    private var list: ArrayList<Demand>? = null//封装内容
    private var adapter: MainStudentAdapter? = null//adapter
    private var mLinearLayoutManager:LinearLayoutManager? = null//线性布局
    private var subject = ""//科目
    private var cla = ""//班级
    private var sex = ""//性别
    private var way = ""//教学方式
    private var trait = ""//老师特征
    /**
     * Set to 1 by onRefresh and incremented by onLoadMore before each request, so it names the
     * page being fetched.
     */
    private var pageIndex  = 1 //请求页码
    //条件选择弹窗
    private var simpleWindows: SimpleWindows? = null





    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_stutent, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Pads the top by the status bar height, or by 0 when the system dimen is not found.
        requireView().findViewById<View>(R.id.vStudent_top).layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, getStatusBarHeight().toInt())

        // The stored city is shown here, and getAllStudentData later sends this text as the city.
        requireView().findViewById<TextView>(R.id.tvStudent_address).text = SPUtil.get(requireActivity(),"app_select_city","") as CharSequence
        val headerView = SinaRefreshView(activity)
        requireView().findViewById<TwinklingRefreshLayout>(R.id.swStudent).setHeaderView(headerView)
        // All loads pass through this listener. A pull or startRefresh fetches page 1 again;
        // load-more fetches the page after the last one requested.
        requireView().findViewById<TwinklingRefreshLayout>(R.id.swStudent).setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {//刷新
                pageIndex = 1
                getAllStudentData(pageIndex)
            }

            
            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout) {//加载更多
                pageIndex += 1
                getAllStudentData(pageIndex)
            }
        })
        simpleWindows = SimpleWindows(this@StudentFragment.requireActivity())
        simpleWindows?.setOnScreenListener(object : SimpleWindows.OnScreenListener() {
            // Label 1 sets subject, labels 3 to 5 set the grade, and 6, 7 and 8 set way, sex and
            // trait. Any other label changes nothing but still reloads. An empty choice restores
            // the "科目" or "年级" placeholder on the row.
            override fun onSelect(text: String, label: Int) {
                when (label) {
                    1 -> {
                        subject = text
                        requireView().findViewById<TextView>(R.id.tvStudent_k).text = if (text.isNotEmpty()) text else "科目"
                    
                    }
                    3,4,5 -> {
                        cla = text
                        requireView().findViewById<TextView>(R.id.tvStudent_n).text = if (text.isNotEmpty()) text else "年级"
                    
                    }
                    6 -> way = text
                    7 -> sex = text
                    8 -> trait = text
                
                }
                // Every selection restarts from page 1 and scrolls back to the top, so the new
                // results are seen from the start.
                requireView().findViewById<TwinklingRefreshLayout>(R.id.swStudent).startRefresh()
                mLinearLayoutManager?.scrollToPosition(0)
            
            }
        })
        mLinearLayoutManager = LinearLayoutManager(activity)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rvStudent)
        recyclerView.layoutManager = mLinearLayoutManager
        // list must exist before the adapter is built on list!!. It starts empty, so the adapter
        // has no rows until the first response.
        list = arrayListOf()
        adapter = MainStudentAdapter(this@StudentFragment.requireActivity(),R.layout.layout_main_student_item,list!!)
        requireView().findViewById<RecyclerView>(R.id.rvStudent).adapter = adapter
        adapter?.setOnItemClickListener(object : MultiItemTypeAdapter.OnItemClickListener<Demand> {
            override fun onItemClick(view: View, holder: RecyclerView.ViewHolder, o: Demand, position: Int) {
                val intent = Intent(activity,StudentActivity::class.java)
                intent.putExtra("qId",o.qId)
                startActivity(intent)
            }

            override fun onItemLongClick(view: View, holder: RecyclerView.ViewHolder, o: Demand, position: Int): Boolean {
                return false
            }
        })
        // Only the Go and Search keyboard actions are consumed: the keyboard is hidden and the
        // list reloads with the current text. Other actions return false and keep the default
        // handling.
        requireView().findViewById<EditText>(R.id.etStudent_search).setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEARCH) {
                val imm: InputMethodManager = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                if (imm.isActive) imm.hideSoftInputFromWindow(v.applicationWindowToken, 0)
                requireView().findViewById<TwinklingRefreshLayout>(R.id.swStudent).startRefresh()
                true
            }else{
                false
            }
        }
        requireView().findViewById<LinearLayout>(R.id.lyStudent_n).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.lyStudent_k).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.lyStudent_s).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvStudent_address).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivStudent_address).setOnClickListener(this)
        // Initial load. It starts last, so the listeners, layout manager and adapter it needs are
        // already in place.
        requireView().findViewById<TwinklingRefreshLayout>(R.id.swStudent).startRefresh()
    }


    /**
     * The host must implement OnStudentInteractionListener, or attaching fails with a
     * RuntimeException.
     */
    override fun onAttach(context: Context) {//跟Activity关联后
        super.onAttach(context)
        if (context is OnStudentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {//取消关联时
        super.onDetach()
        // Cleared so that later taps on the address views reach no host.
        listener = null
    }

    interface OnStudentInteractionListener {
        fun onFragmentInteraction(type:String, index:Int, text:String)
    }

  /**
   * Updates the city text, which the next request reads, then reloads. Does nothing before the
   * view exists.
   */
  fun setAddress(city:String){//设置城市
        if (view?.findViewById<TextView>(R.id.tvStudent_address) != null){
            requireView().findViewById<TextView>(R.id.tvStudent_address).text = city
            requireView().findViewById<TwinklingRefreshLayout>(R.id.swStudent).startRefresh()
        }

    }
    /**
     * Clears the keyword and all five filters and restores the row placeholders, but keeps the
     * city. It then reloads from page 1 at the top.
     */
    fun setNothing(){//置空所有数据
        if (view?.findViewById<TwinklingRefreshLayout>(R.id.swStudent) != null){
            requireView().findViewById<EditText>(R.id.etStudent_search).setText("")
            cla =""
            subject = ""
            way = ""
            sex = ""
            trait = ""
            requireView().findViewById<TextView>(R.id.tvStudent_k).text = "科目"
            requireView().findViewById<TextView>(R.id.tvStudent_n).text = "年级"
            requireView().findViewById<TwinklingRefreshLayout>(R.id.swStudent).startRefresh()
            mLinearLayoutManager?.scrollToPosition(0)
        }
    }
    //获取学生数据
    private fun getAllStudentData(page:Int) {
        // Inputs are read from the views and fields at call time: city from tvStudent_address,
        // keyword from etStudent_search.
        val city =  requireView().findViewById<TextView>(R.id.tvStudent_address).text.toString()
        val retrofit = HttpRetrofit.getStringRetrofit()
        val httpService: HttpService = retrofit.create(HttpService::class.java)
        // sign = md5(城市 + 页码 + 条数 + 关键字 + sel1..sel5 + 盐)
        val searchText = requireView().findViewById<EditText>(R.id.etStudent_search).text.toString()
        // For example, city C, page 3, keyword "math" and no filters hash C + "3" + "20" + "math"
        // + suffix. The filters go out as sel1 cla, sel2 subject, sel3 way, sel4 sex and sel5
        // trait.
        httpService.getDatas("GetInfo", mutableMapOf("sign" to MD5.stringToMD5(city+page+"20"+searchText+cla+subject+way+sex+trait+"SIGN_SALT"), "city" to city, "page" to page.toString(), "pageCount" to "20", "search" to searchText, "sel1" to cla, "sel2" to subject, "sel3" to way, "sel4" to sex, "sel5" to trait, "action" to "SearchStudent"))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<String> {//订阅
                    var subscription : Subscription? = null
                    override fun onComplete() {
                        requireView().findViewById<TwinklingRefreshLayout>(R.id.swStudent).finishRefreshing()
                        requireView().findViewById<TwinklingRefreshLayout>(R.id.swStudent).finishLoadmore()
                    }
                    override fun onSubscribe(s: Subscription?){
                    // Two items are requested, but the subscription is cancelled after the first
                    // onNext. onNext therefore ends the refresh and load-more animations itself.
                    s?.request(2)
                    subscription = s
                    }
                    override fun onNext(t: String?) {
                        try {
                            val jsonObject = JSONObject(t!!)
                            if (jsonObject.getString("ret") == "1") {
                                // list now holds only this page; later pages are added to the adapter's rows.
                                list = Gson().fromJson(jsonObject.optString("studentInfoList"), StudentListTypeToken().type)
                                // Page 1 replaces the adapter rows; later pages are appended to
                                // them.
                                if (page == 1){
                                    adapter?.setmDatas(list!!)
                                }else{
                                    adapter?.datas?.addAll(list!!)
                                }
                                adapter?.notifyDataSetChanged()
                            } else {
                                // A ret other than "1" clears list only on page 1; on later pages
                                // nothing is changed.
                                if (page == 1){
                                    list?.clear()
                                    adapter?.notifyDataSetChanged()
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            list?.clear()
                            adapter?.notifyDataSetChanged()
                        } catch (e: NullPointerException) {
                            e.printStackTrace()
                            list?.clear()
                            adapter?.notifyDataSetChanged()
                        }

                        // The error view is shown when the adapter holds no rows.
                        if (adapter?.datas.isNullOrEmpty()){
                            requireView().findViewById<LinearLayout>(R.id.flStudent_error).visibility = View.VISIBLE
                        }else{
                            if (requireView().findViewById<LinearLayout>(R.id.flStudent_error) != null){
                                requireView().findViewById<LinearLayout>(R.id.flStudent_error).visibility = View.GONE
                            }
                        }
                        // Ends whichever animation is running, because the cancel below means no
                        // later signal is counted on.
                        if (requireView().findViewById<TwinklingRefreshLayout>(R.id.swStudent) != null){
                            requireView().findViewById<TwinklingRefreshLayout>(R.id.swStudent).finishRefreshing()
                            requireView().findViewById<TwinklingRefreshLayout>(R.id.swStudent).finishLoadmore()
                        }
                        subscription?.cancel()
                    }

                    // Any request failure clears the list; the error view shows when the adapter is
                    // left with no rows.
                    override fun onError(t: Throwable?) {
                        list?.clear()
                        adapter?.notifyDataSetChanged()

                        if (adapter?.datas.isNullOrEmpty()){
                            if (requireView().findViewById<LinearLayout>(R.id.flStudent_error) != null){
                                requireView().findViewById<LinearLayout>(R.id.flStudent_error).visibility = View.VISIBLE
                            }
                        }else{
                            if (requireView().findViewById<LinearLayout>(R.id.flStudent_error) != null){
                                requireView().findViewById<LinearLayout>(R.id.flStudent_error).visibility = View.GONE
                            }
                        }
                        if (requireView().findViewById<TwinklingRefreshLayout>(R.id.swStudent) != null){
                            requireView().findViewById<TwinklingRefreshLayout>(R.id.swStudent).finishRefreshing()
                            requireView().findViewById<TwinklingRefreshLayout>(R.id.swStudent).finishLoadmore()
                        }
                        subscription?.cancel()
                    }
                })
    }

    
    /**
     * Same lookup as in MainFragment: the system status_bar_height dimen in pixels, or 0 when
     * getIdentifier finds no such resource.
     */
    private fun getStatusBarHeight(): Float {
        var statusBarHeight = 0f
        var resourceId = this.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            statusBarHeight = resources.getDimension(resourceId)
        }
        return statusBarHeight
    }
    


    companion object {
        /**
         * Stores both arguments in the bundle so they survive recreation; onCreate copies them
         * into param1 and param2.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                StudentFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Host callback, set in onAttach and cleared in onDetach.
     */
    private var listener: OnStudentInteractionListener? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }


}
