/*
 * A landing screen built in onActivityCreated. That method sizes the header and banner, fills a
 * subject list from a string array and a fixed school list, and starts two requests: the banner
 * request and the recommended-teacher request. Every request goes through
 * HttpService.getDatas("GetInfo", params) with an MD5 sign, runs on a new thread and is handled on
 * the main thread. The banner and message-status calls are tracked in mCompositeDisposable.
 * Navigation owned by the host is reported through OnMainInteractionListener with a type string.
 * Actions that need a session check the app_login flag in SPUtil and send logged-out users to
 * SelectLoginActivity.
 */
package com.vellatra.teacher.ui.main

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Spanned
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.vellatra.teacher.removeLastWord
import com.vellatra.teacher.R
import com.vellatra.teacher.adapter.MainAdapter
import com.vellatra.teacher.adapter.MainOptimizationAdapter
import com.vellatra.teacher.adapter.SubjectsAdapter
import com.vellatra.teacher.base.HttpRetrofit
import com.vellatra.teacher.base.HttpService
import com.vellatra.teacher.model.Banner
import com.vellatra.teacher.model.School2Model
import com.vellatra.teacher.model.TeacherModel
import com.vellatra.teacher.ui.WebActivity
import com.vellatra.teacher.ui.demand.DemandActivity
import com.vellatra.teacher.ui.login.SelectLoginActivity
import com.vellatra.teacher.ui.my.MessageActivity
import com.vellatra.teacher.ui.search.SearchActivity
import com.vellatra.teacher.ui.teacher.TeacherActivity
import com.vellatra.teacher.utils.GlideImageLoader
import com.vellatra.teacher.utils.MD5
import com.vellatra.teacher.utils.SPUtil
import com.vellatra.teacher.utils.adapter.MultiItemTypeAdapter
import com.youth.banner.listener.OnBannerListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONException
import org.json.JSONObject
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription

/**
 * Bundle key under which newInstance stores the type argument and onCreate reads it back.
 */
private const val ARG_TYPE = "type"

class MainFragment : Fragment(), View.OnClickListener {
    private var type: String? = null

    private var listener: OnMainInteractionListener? = null

    /**
     * Created when the fragment is constructed. getMessageStatus and getAllTeacherData reuse it;
     * getBannerData builds its own instance from the same Retrofit factory.
     */
    private val services: HttpService = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
    /**
     * Null until onActivityCreated creates it. While it is null, the ?.add calls in getBannerData
     * and getMessageStatus do nothing.
     */
    private var mCompositeDisposable: CompositeDisposable? = null
    /**
     * Banner image URLs, rebuilt from banners on each successful banner response and handed to the
     * Banner view.
     */
    private var image: ArrayList<String>? = null
    private var subjects: ArrayList<String>? = null
    private var mSubjectsAdapter: SubjectsAdapter? = null
    private var mMainOptimizationAdapter: MainOptimizationAdapter? = null
    private var schoolModel: ArrayList<School2Model>? = null
    private var mMainAdapter: MainAdapter? = null
    private var list: ArrayList<TeacherModel>? = null
    /**
     * Parsed banner entries. The banner click listener indexes this list by page position, so it
     * stays in the same order as image.
     */
    private var banners: ArrayList<Banner>? = null

    /**
     * Routes taps on the header and shortcut views. The address views, ivMain_f and ivMain_t only
     * notify the host, with the types "地址", "找老师" and "找学生" and index 0, and leave the navigation
     * to the host.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvMain_address, R.id.ivMain_address ->
                listener?.onFragmentInteraction("地址", 0, "")
            R.id.ivMain_message -> {
                // Messages need a session. With app_login false, which is also the default, the
                // user is sent to SelectLoginActivity instead.
                if (SPUtil.get(activity!!, "app_login", false)) {
                    startActivity(Intent(activity!!, MessageActivity::class.java))
                } else {
                    startActivity(Intent(activity!!, SelectLoginActivity::class.java))
                }
            }
            R.id.ivMain_f ->
                listener?.onFragmentInteraction("找老师", 0, "")
            R.id.ivMain_active -> {
                if (SPUtil.get(activity!!, "app_login", false)) {
                    // A logged-in user whose app_type is "1" opens DemandActivity with label
                    // "add". Any other value, such as the "2" written for tvLogin_teacher, gets
                    // the showError dialog.
                    if (SPUtil.get(activity!!, "app_type", "1") == "1") {
                        val demandIntent = Intent(activity, DemandActivity::class.java)
                        demandIntent.putExtra("label", "add")
                        startActivity(demandIntent)
                    } else {
                        showError()
                    }
                } else {
                    startActivity(Intent(activity!!, SelectLoginActivity::class.java))
                }
            }
            R.id.ivMain_t ->
                listener?.onFragmentInteraction("找学生", 0, "")
            R.id.lyMain_search ->
                startActivity(Intent(activity, SearchActivity::class.java))
            else -> {
            }
        }
    }

    /**
     * Called by the host after a city change, and does nothing before the view exists. The reload
     * reads the city from SPUtil (app_select_city, with Address_Locality as default), not from the
     * text set here, so the list reflects whatever is stored.
     */
    fun setAddress(city: String) {
        val textView: TextView? = view?.findViewById(R.id.tvMain_address)
        if (textView != null) {
            textView.text = city
            getAllTeacherData()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            type = it.getString(ARG_TYPE)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    /**
     * Setup order matters. initData fills subjects, schoolModel and list before the adapters are
     * built on them with !!. The adapters and listeners are in place before getBannerData and
     * getAllTeacherData start, because their callbacks write into those views.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Shows the chosen city, with the located city as the default passed to SPUtil.get.
        // removeLastWord is applied first, the same transform getAllTeacherData applies before
        // sending.
        view!!.findViewById<TextView>(R.id.tvMain_address).text = SPUtil.get(activity!!, "app_select_city",
                SPUtil.get(activity!!, "Address_Locality", "")).removeLastWord()
        // vMain_top takes the status bar height, so the content starts below the bar. The height
        // is 0 when the system dimen is not found.
        view!!.findViewById<View>(R.id.vMain_top).layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, getStatusBarHeight().toInt())

        val wm = activity?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val dm = DisplayMetrics()
        display.getMetrics(dm)
        // The banner keeps a width-to-height ratio of 2.27. On a 1080-pixel-wide screen, 1080 /
        // 2.27 ≈ 475.8, which toInt truncates to 475 pixels tall.
        view!!.findViewById<com.youth.banner.Banner>(R.id.ivMain_banner).layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, (dm.widthPixels / 2.27).toInt())
        mCompositeDisposable = CompositeDisposable()


        image = ArrayList()
        view!!.findViewById<com.youth.banner.Banner>(R.id.ivMain_banner).setImageLoader(GlideImageLoader())
        // Once startAutoPlay runs in onStart, the banner advances every 3000 ms.
        view!!.findViewById<com.youth.banner.Banner>(R.id.ivMain_banner).setDelayTime(3000)

        // The search field takes no focus, so no keyboard opens here. Searching starts from the
        // lyMain_search click, which opens SearchActivity.
        view!!.findViewById<TextView>(R.id.etMain_search).isFocusable = false

        view!!.findViewById<RecyclerView>(R.id.rvMain_subjects).layoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.HORIZONTAL, false)

        view!!.findViewById<RecyclerView>(R.id.rvMain_optimization).layoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.HORIZONTAL, false)

        view!!.findViewById<RecyclerView>(R.id.rvMain_recommended).layoutManager = LinearLayoutManager(activity!!)
        view!!.findViewById<RecyclerView>(R.id.rvMain_recommended).isNestedScrollingEnabled = false
        view!!.findViewById<RecyclerView>(R.id.rvMain_recommended).isFocusable = false

        view!!.findViewById<TextView>(R.id.tvMain_address).isFocusable = true

        initData()
        mSubjectsAdapter = SubjectsAdapter(activity!!, R.layout.layout_main_subjects_item, subjects!!, -1)
        view!!.findViewById<RecyclerView>(R.id.rvMain_subjects).adapter = mSubjectsAdapter
        mSubjectsAdapter?.setOnItemClickListener(object : MultiItemTypeAdapter.OnItemClickListener<String> {
            override fun onItemClick(view: View, holder: RecyclerView.ViewHolder, o: String, position: Int) {
                // Subject taps go to the host as type "科目", with the position and the subject
                // text.
                listener?.onFragmentInteraction("科目", position, o)
            }

            override fun onItemLongClick(view: View, holder: RecyclerView.ViewHolder, o: String, position: Int): Boolean {
                return false
            }
        })


        mMainOptimizationAdapter = MainOptimizationAdapter(activity!!, R.layout.layout_main_optimization_item, schoolModel!!)
        view!!.findViewById<RecyclerView>(R.id.rvMain_optimization).adapter = mMainOptimizationAdapter
        mMainOptimizationAdapter?.setOnItemClickListener(object : MultiItemTypeAdapter.OnItemClickListener<School2Model> {
            override fun onItemClick(view: View, holder: RecyclerView.ViewHolder, o: School2Model, position: Int) {
                // School taps send "高校", with the position and the school title.
                listener?.onFragmentInteraction("高校", position, o.title)
            }

            override fun onItemLongClick(view: View, holder: RecyclerView.ViewHolder, o: School2Model, position: Int): Boolean {
                return false
            }
        })

        mMainAdapter = MainAdapter(activity!!, R.layout.layout_main_item, list!!)
        view!!.findViewById<RecyclerView>(R.id.rvMain_recommended).adapter = mMainAdapter
        mMainAdapter?.setOnItemClickListener(object : MultiItemTypeAdapter.OnItemClickListener<TeacherModel> {
            override fun onItemClick(view: View, holder: RecyclerView.ViewHolder, o: TeacherModel, position: Int) {
                val teacherDetailIntent = Intent(activity, TeacherActivity::class.java)
                // The whole TeacherModel travels in the "data" extra. TeacherFragment opens
                // TeacherActivity the same way.
                teacherDetailIntent.putExtra("data", o)
                startActivity(teacherDetailIntent)
            }

            override fun onItemLongClick(view: View, holder: RecyclerView.ViewHolder, o: TeacherModel, position: Int): Boolean {
                return false
            }
        })

        view!!.findViewById<ImageView>(R.id.ivMain_t).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.ivMain_f).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.ivMain_active).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.ivMain_message).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.lyMain_search).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tvMain_address).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.ivMain_address).setOnClickListener(this)
        view!!.findViewById<com.youth.banner.Banner>(R.id.ivMain_banner).setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                banners?.isEmpty()
            }
        })

        // Opens the tapped banner's urlStr in WebActivity only when banners is loaded, the
        // position is inside it and the link is not empty. For example, with 3 banners a position
        // of 3 is ignored.
        view!!.findViewById<com.youth.banner.Banner>(R.id.ivMain_banner).setOnBannerListener(OnBannerListener { position ->
            if (!banners.isNullOrEmpty()) {
                if (banners!!.size > position) {
                    if (banners!![position].urlStr.isNotEmpty()) {
                        val intent = Intent(activity!!, WebActivity::class.java)
                        intent.putExtra("url", banners!![position].urlStr)
                        startActivity(intent)
                    }
                }
            }
        })
        // Both lists load once per view creation; the message badge is refreshed separately in
        // onStart.
        getBannerData()
        getAllTeacherData()
    }

    /**
     * Runs each time the fragment becomes visible. It resumes banner rotation and, for logged-in
     * users, refreshes the unread badge.
     */
    override fun onStart() {
        super.onStart()
        view!!.findViewById<com.youth.banner.Banner>(R.id.ivMain_banner).startAutoPlay()
        if (SPUtil.get(activity!!, "app_login", false)) {
            getMessageStatus()
        }
    }

    override fun onStop() {
        super.onStop()
        // Pairs with startAutoPlay in onStart, so the banner does not rotate while the fragment is
        // stopped.
        view!!.findViewById<com.youth.banner.Banner>(R.id.ivMain_banner).stopAutoPlay()
        if (mCompositeDisposable != null) if (mCompositeDisposable!!.isDisposed) mCompositeDisposable!!.clear()
    }

    /**
     * Builds the static list data: subjects from the R.array.subject resource, fifteen fixed
     * schools with their images, and an empty teacher list that the first successful response
     * replaces.
     */
    private fun initData() {
        val arr = activity?.resources?.getStringArray(R.array.subject)
        subjects = ArrayList()
        subjects!!.addAll(arr!!)

        schoolModel = ArrayList()
        schoolModel?.add(School2Model(R.mipmap.pic_qhdx, "清华大学"))
        schoolModel?.add(School2Model(R.mipmap.pic_bjdx, "北京大学"))
        schoolModel?.add(School2Model(R.mipmap.pic_rmdx, "中国人民大学"))
        schoolModel?.add(School2Model(R.mipmap.pic_fddx, "复旦大学"))
        schoolModel?.add(School2Model(R.mipmap.pic_shjtdx, "上海交通大学"))
        schoolModel?.add(School2Model(R.mipmap.pic_cqdx, "重庆大学"))
        schoolModel?.add(School2Model(R.mipmap.pic_scdx, "四川大学"))
        schoolModel?.add(School2Model(R.mipmap.pic_hndx, "湖南大学"))
        schoolModel?.add(School2Model(R.mipmap.pic_nkdx, "南开大学"))
        schoolModel?.add(School2Model(R.mipmap.pic_zndx, "中南大学"))
        schoolModel?.add(School2Model(R.mipmap.pic_xmdx, "厦门大学"))
        schoolModel?.add(School2Model(R.mipmap.pic_njdx, "南京大学"))
        schoolModel?.add(School2Model(R.mipmap.pic_dndx, "东南大学"))
        schoolModel?.add(School2Model(R.mipmap.pic_zjdx, "浙江大学"))
        schoolModel?.add(School2Model(R.mipmap.pic_whdx, "武汉大学"))
        list = ArrayList()
    }

    /**
     * Looks up Android's status_bar_height dimen by name. getIdentifier returns 0 when there is no
     * such resource, and the result then stays 0. getDimension returns pixels as a Float, which
     * callers truncate with toInt.
     */
    private fun getStatusBarHeight(): Float {
        var statusBarHeight = 0f
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            statusBarHeight = resources.getDimension(resourceId)
        }
        return statusBarHeight
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    /**
     * The host must implement OnMainInteractionListener. Any other context makes attaching fail
     * with a RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnMainInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that callbacks arriving after detach reach no host; the listener?. calls then
        // do nothing.
        listener = null
    }

    /**
     * One callback carries all host navigation. type is "地址", "找老师", "找学生", "科目", "高校" or "通知".
     * index is a list position or 0. text carries the selected value or the badge state.
     */
    interface OnMainInteractionListener {
        fun onFragmentInteraction(type: String, index: Int, text: String)
    }

    companion object {
        @JvmStatic
        fun newInstance(type: String) =
                MainFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_TYPE, type)
                    }
                }
    }

    /**
     * Fetches the banner list. On ret "1" it replaces banners and image and restarts the Banner
     * view with the new images. Other ret values leave the banner unchanged.
     */
    private fun getBannerData() {
        val services = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
        // The sign depends only on the fixed text "app" and a constant suffix, so it is the same
        // for every banner request.
        val params: MutableMap<String, String> = mutableMapOf("sign" to MD5.stringToMD5("app" + "YOUR_SIGN_SECRET"), "kind" to "app", "action" to "GetBannerList")
        mCompositeDisposable?.add(services.getDatas("GetInfo", params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ s ->
                    try {
                        val jsonObject = JSONObject(s)
                        val ret = jsonObject.getString("ret")
                        if (ret == "1") {
                            val gson = Gson()
                            banners = gson.fromJson(jsonObject.optString("bannerInfoList"), object : TypeToken<List<Banner>>() {
                            }.type)
                            image = ArrayList()
                            // Copies each banner's pic in order, so image[i] and banners[i]
                            // describe the same page.
                            banners!!.indices.forEach {
                                image?.add(banners!![it].pic)
                            }
                            view!!.findViewById<com.youth.banner.Banner>(R.id.ivMain_banner).setImages(image).start()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }) { throwable -> })
    }

    /**
     * Asks the server whether the logged-in user has unread messages, then shows or hides
     * ivMain_message_red. The sign is the MD5 of the stored user_id followed by a constant suffix.
     */
    private fun getMessageStatus() {
        val id = SPUtil.get(activity!!, "user_id", "")
        val sign = MD5.stringToMD5(id + "YOUR_SIGN_SECRET")
        val param: MutableMap<String, String> = mutableMapOf("id" to id, "action" to "GetMessageTips", "sign" to sign)
        mCompositeDisposable?.add(services.getDatas("GetInfo", param)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ s ->
                    try {
                        val jsonObject = JSONObject(s)
                        val ret = jsonObject.getString("ret")
                        if (ret == "1") {
                            // msgState "1" shows the dot and tells the host "1". Any other state
                            // hides the dot and sends "2", so the host can mirror the badge. A ret
                            // other than "1", a JSON error or a network error hides the dot
                            // without notifying the host.
                            if (jsonObject.getString("msgState") == "1") {
                                view!!.findViewById<ImageView>(R.id.ivMain_message_red).visibility = View.VISIBLE
                                listener?.onFragmentInteraction("通知", 0, "1")
                            } else {
                                view!!.findViewById<ImageView>(R.id.ivMain_message_red).visibility = View.GONE
                                listener?.onFragmentInteraction("通知", 0, "2")
                            }
                        } else {
                            view!!.findViewById<ImageView>(R.id.ivMain_message_red).visibility = View.GONE
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        view!!.findViewById<ImageView>(R.id.ivMain_message_red).visibility = View.GONE
                    }
                }) {
                    view!!.findViewById<ImageView>(R.id.ivMain_message_red).visibility = View.GONE
                })
    }

    /**
     * Tells a user whose app_type is not "1" why ivMain_active is refused. The single negative
     * button has no listener and only dismisses the dialog.
     */
    private fun showError() {
        val dialog = AlertDialog.Builder(activity)
        dialog.setTitle("抱歉,家长用户才可以")
        val ss = SpannableString("您当前的登录身份是老师，若要变更身份\n请退出账号后选择\"家长登录\"")
        dialog.setIcon(R.drawable.ic_warning_black_24dp)
        // Resources.getColor(int, Theme) exists from API 23 (M); older devices use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Colours the text inside the closing pair of quote marks. For a message of length n,
            // the span runs from n - 5 up to but not including n - 1, which covers the four
            // characters before the final quote.
            ss.setSpan(ForegroundColorSpan(resources.getColor(R.color.colorAccent, null)), ss.length - 5, ss.length - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        } else {
            ss.setSpan(ForegroundColorSpan(resources.getColor(R.color.colorAccent)), ss.length - 5, ss.length - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        }
        dialog.setMessage(ss)
        dialog.setNegativeButton(R.string.understood, null)
        dialog.show()
    }

    /**
     * Loads the recommended teachers: the first page of five results for the stored city, with
     * every filter empty. It then switches between tvMain_empty and the list.
     */
    private fun getAllTeacherData() {
        val savedCity = SPUtil.get(activity!!, "app_select_city", SPUtil.get(activity!!, "Address_Locality", ""))
        val city = savedCity.removeLastWord()
        // The sign concatenates city, page "1", pageCount "5" (hence "15") and a constant suffix.
        // The empty search and sel fields add nothing to it.
        val sign = MD5.stringToMD5(city + "15" + "YOUR_SIGN_SECRET")
        val param: MutableMap<String, String> = mutableMapOf("sign" to sign, "city" to city, "page" to "1",
                "pageCount" to "5", "search" to "", "sel1" to "", "sel2" to "", "sel3" to "", "sel4" to "", "sel5" to "", "sel6" to "", "sel7" to "", "action" to "SearchTeacher")

        services.getDatas("GetInfo", param).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Subscriber<String> {
                    var subscription: Subscription? = null
                    override fun onSubscribe(s: Subscription?) {
                        // Two items are requested, but onNext cancels after handling the first.
                        // onNext therefore settles the view itself and does not rely on
                        // onComplete.
                        s?.request(2)
                        subscription = s
                    }

                    override fun onNext(t: String?) {
                        try {
                            val jsonObject = JSONObject(t!!)
                            val ret = jsonObject.getString("ret")
                            if (ret == "1") {
                                val gson = Gson()
                                // On success the parsed list replaces list and goes to the
                                // adapter. A ret other than "1", a JSON error or a
                                // NullPointerException leaves list cleared instead.
                                list = gson.fromJson(jsonObject.optString("teacherInfoList"), object : TypeToken<List<TeacherModel>>() {}.type) as ArrayList<TeacherModel>
                                mMainAdapter?.setmDatas(list!!)
                                mMainAdapter?.notifyDataSetChanged()
                            } else {
                                list?.clear()
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            list?.clear()
                        } catch (e: NullPointerException) {
                            e.printStackTrace()
                            list?.clear()
                        }
                        // After every response, the empty view is chosen from list, not from the
                        // adapter.
                        if (list.isNullOrEmpty()) {
                            view!!.findViewById<TextView>(R.id.tvMain_empty).visibility = View.VISIBLE
                            view!!.findViewById<RecyclerView>(R.id.rvMain_recommended).visibility = View.GONE
                        } else {
                            view!!.findViewById<TextView>(R.id.tvMain_empty).visibility = View.GONE
                            view!!.findViewById<RecyclerView>(R.id.rvMain_recommended).visibility = View.VISIBLE
                        }
                        subscription?.cancel()
                    }

                    override fun onError(t: Throwable?) {
                        // A network failure clears list and shows tvMain_empty in place of the
                        // recommendations.
                        list?.clear()
                        if (list.isNullOrEmpty()) {
                            view!!.findViewById<TextView>(R.id.tvMain_empty).visibility = View.VISIBLE
                            view!!.findViewById<RecyclerView>(R.id.rvMain_recommended).visibility = View.GONE
                        } else {
                            view!!.findViewById<TextView>(R.id.tvMain_empty).visibility = View.GONE
                            view!!.findViewById<RecyclerView>(R.id.rvMain_recommended).visibility = View.VISIBLE
                        }
                        subscription?.cancel()
                    }

                    override fun onComplete() {
                    }
                })
    }
}
