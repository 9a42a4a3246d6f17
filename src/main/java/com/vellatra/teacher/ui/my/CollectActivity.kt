/*
 * Shows one of two lists on one screen, chosen by the "label" extra: favourite teachers ("我的收藏")
 * or the user's own demand posts ("我的发布"). handleIntent reads the label, sets the title and
 * installs the matching adapter and item click handler. onResume and pull-to-refresh then call
 * getCollect or getData for that same label. Each fetch signs a GetInfo request with user id and
 * type from SPUtil, parses the JSON reply on the main thread, replaces or clears the backing list,
 * and shows the error frame when the list ends up empty.
 */
package com.vellatra.teacher.ui.my

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.vellatra.teacher.R
import com.vellatra.teacher.adapter.CollectAdapter
import com.vellatra.teacher.adapter.MainAdapter
import com.vellatra.teacher.base.BaseActivity
import com.vellatra.teacher.base.HttpRetrofit
import com.vellatra.teacher.base.HttpService
import com.vellatra.teacher.model.Demand
import com.vellatra.teacher.model.TeacherModel
import com.vellatra.teacher.ui.demand.DemandActivity
import com.vellatra.teacher.ui.demand.DemandDetailActivity
import com.vellatra.teacher.ui.teacher.TeacherActivity
import com.vellatra.teacher.utils.MD5
import com.vellatra.teacher.utils.SPUtil
import com.vellatra.teacher.utils.adapter.MultiItemTypeAdapter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_collect.*

import org.json.JSONException
import org.json.JSONObject
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription

class CollectActivity : BaseActivity(), View.OnClickListener {

    /**
     * This is also the default, so onResume tries a favourites fetch even before handleIntent
     * changes it. Every branch compares by exact string, so any other value sets up no adapter and
     * fetches nothing.
     */
    private var label = "我的收藏"

    /**
     * mAdapter and collects serve the favourites label, and mReleaseAdapter and demands serve the
     * posts label. Only the pair for the current label is created, so the other pair stays null.
     */
    private var mAdapter: MainAdapter? = null
    private var collects: ArrayList<TeacherModel>? = null
    private var mReleaseAdapter: CollectAdapter? = null
    private var demands: ArrayList<Demand>? = null

    override fun getContentViewId(): Int = R.layout.activity_collect

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivCollect_back -> {
                finish()
            }
            // The add button opens DemandActivity in "add" mode only for the posts label, which is
            // also the only case where handleIntent makes it visible.
            R.id.ivCollect_add -> {
                if (label == "我的发布") {
                    val intent = Intent(this, DemandActivity::class.java)
                    intent.putExtra("label", "add")
                    startActivity(intent)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        swCollect.setColorSchemeResources(R.color.colorAccent)
        // Refresh reruns the same fetch that onResume uses for the current label.
        swCollect.setOnRefreshListener {
            when (label) {
                "我的收藏" -> getCollect()
                "我的发布" -> getData()
            }
        }
        ivCollect_back.setOnClickListener(this)
        ivCollect_add.setOnClickListener(this)

        rvCollect.layoutManager = LinearLayoutManager(this)
    }

    override fun handleIntent(intent: Intent) {
        super.handleIntent(intent)

        // The cast requires the extra to be present; a null label throws here instead of keeping
        // the default.
        label = intent.getStringExtra("label") as String
        //获取的是跳转的哪个详情值
        tvCollect_title.text = label

        when (label) {
            "我的收藏" -> {//老师收藏

                collects = arrayListOf()
                // The list starts empty so the adapter has data before the first fetch replaces
                // it.
                mAdapter = MainAdapter(this@CollectActivity, R.layout.layout_main_item, collects!!)
                rvCollect.adapter = mAdapter
                mAdapter?.setOnItemClickListener(object :
                        MultiItemTypeAdapter.OnItemClickListener<TeacherModel> {
                    override fun onItemClick(
                            view: View?,
                            holder: RecyclerView.ViewHolder?,
                            t: TeacherModel?,
                            position: Int
                    ) {
                        val intent = Intent(this@CollectActivity, TeacherActivity::class.java)
                        // The tapped teacher is passed on whole under "data", so TeacherActivity
                        // does not need to fetch it again.
                        intent.putExtra("data", t)
                        startActivity(intent)
                    }

                    override fun onItemLongClick(
                            view: View?,
                            holder: RecyclerView.ViewHolder?,
                            t: TeacherModel?,
                            position: Int
                    ): Boolean = false

                })
            }
            "我的发布" -> {//需求发布
                // Only the posts view lets the user add an item, so the add button appears only
                // here.
                ivCollect_add.visibility = View.VISIBLE
                //返回的是发布数据
                demands = arrayListOf()

                mReleaseAdapter = CollectAdapter(this, R.layout.layout_collect_release, demands!!)
                rvCollect.adapter = mReleaseAdapter
                mReleaseAdapter?.setOnItemClickListener(object : MultiItemTypeAdapter.OnItemClickListener<Demand> {
                    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, t: Demand?, position: Int) {
                        val intent = Intent(this@CollectActivity, DemandDetailActivity::class.java)
                        intent.putExtra("data", t)
                        startActivity(intent)
                    }

                    override fun onItemLongClick(
                            view: View?,
                            holder: RecyclerView.ViewHolder?,
                            t: Demand?,
                            position: Int
                    ): Boolean = false

                })

            }
        }


    }

    override fun onResume() {
        super.onResume()
        // Fetching in onResume reloads the list each time the screen returns to the foreground,
        // for example after adding a post in DemandActivity.
        when (label) {
            "我的收藏" -> {//老师收藏
                getCollect()
            }
            "我的发布" -> {//需求发布
                getData()
            }
        }
    }

    /**
     * 获取需求
     * 接口名称：GetInfo，action=MyPubList（我的发布）
     * sign=MD5（id+"1100"+type+签名盐值）
     */
    private fun getData() {
        // The spinner is turned on before the request and is turned off again in onNext, onError
        // and onComplete.
        swCollect.isRefreshing = true
        val mRetrofit = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
        val userID = SPUtil.get(this@CollectActivity, "user_id", "")
        val userType = SPUtil.get(this@CollectActivity, "app_type", "1")
        val param = LinkedHashMap<String, String>()
        // The signed string is the user id, then the fixed "1100", then the type, then a fixed
        // suffix. For id "42" and type "1", "4211001" plus the suffix is hashed. The action is not
        // part of it, so getCollect produces the same sign.
        param["sign"] = MD5.stringToMD5("${userID}1100${userType}YOUR_SIGN_SALT")
        // Only page 1 with pageCount 100 is requested; no later page is ever fetched.
        param["page"] = "1"
        param["pageCount"] = "100"
        param["id"] = userID
        param["type"] = userType
        param["action"] = "MyPubList"
        // The request runs on a new thread, and callbacks are moved to the main thread because
        // they touch views and adapters.
        mRetrofit.getDatas("GetInfo", param)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<String> {
                    var subscription: Subscription? = null


                    override fun onComplete() {
                        swCollect.isRefreshing = false
                    }

                    override fun onSubscribe(s: Subscription?) {
                        // This asks for up to two items and keeps the subscription so that onNext
                        // can cancel it after handling a single reply.
                        s?.request(2)
                        subscription = s
                    }

                    override fun onNext(t: String?) {
                        try {
                            val json = JSONObject(t)
                            // Only "ret" equal to "1" counts as success; any other value clears
                            // the list. A missing "ret" throws JSONException and takes the catch
                            // path.
                            if (json.getString("ret") == "1") {
                                val gson = Gson()
                                val listType = object : TypeToken<List<Demand>>() {}.type
                                // If Gson yields null for the list field, the elvis substitutes an
                                // empty list, so demands is never left null after a successful
                                // reply.
                                demands = gson.fromJson<ArrayList<Demand>>(json.optString("studentInfoList"), listType) ?: arrayListOf()
                                if (mReleaseAdapter != null)
                                    // demands now points at a newly parsed list, not the one the
                                    // adapter was built with, so the adapter is handed the new
                                    // list before it is notified.
                                    mReleaseAdapter?.setmDatas(demands!!)
                                mReleaseAdapter?.notifyDataSetChanged()
                            } else {
                                // Clearing on failure keeps the previous rows from staying on
                                // screen as if they were current.
                                if (!demands.isNullOrEmpty())
                                    demands?.clear()
                                mReleaseAdapter?.notifyDataSetChanged()
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            if (!demands.isNullOrEmpty())
                                demands?.clear()
                            mReleaseAdapter?.notifyDataSetChanged()
                        }
                        // An empty result shows the error frame. For example, a successful reply
                        // with an empty studentInfoList still counts as empty here.
                        flCollect_error.visibility = if (demands.isNullOrEmpty()) View.VISIBLE else View.GONE
                        swCollect.isRefreshing = false
                        subscription?.cancel()
                    }

                    // A network or stream failure is handled like a failed reply: the list is
                    // cleared, the error frame is shown and the spinner stops.
                    override fun onError(t: Throwable?) {
                        if (!demands.isNullOrEmpty())
                            demands?.clear()
                        mReleaseAdapter?.notifyDataSetChanged()
                        flCollect_error.visibility = if (demands.isNullOrEmpty()) View.VISIBLE else View.GONE
                        swCollect.isRefreshing = false
                        subscription?.cancel()
                    }

                })
    }

    /**
     * 获取收藏教师
     */
    private fun getCollect() {
        swCollect.isRefreshing = true
        val mRetrofit = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
        val userID = SPUtil.get(this@CollectActivity, "user_id", "")
        val userType = SPUtil.get(this@CollectActivity, "app_type", "1")
        val param = LinkedHashMap<String, String>()
        param["sign"] = MD5.stringToMD5("${userID}1100${userType}YOUR_SIGN_SALT")
        param["page"] = "1"
        param["pageCount"] = "100"
        param["id"] = userID
        param["type"] = userType
        // Only the action differs from getData; the page, id, type and sign parameters are built
        // the same way.
        param["action"] = "FavTeacherList"
        mRetrofit.getDatas("GetInfo", param)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<String> {
                    var subscription: Subscription? = null


                    override fun onComplete() {
                        swCollect.isRefreshing = false
                    }

                    override fun onSubscribe(s: Subscription?) {
                        // As in getData, one reply is handled and then the subscription is
                        // cancelled.
                        s?.request(2)
                        subscription = s
                    }

                    override fun onNext(t: String?) {
                        try {
                            val json = JSONObject(t)
                            // This follows getData's reply handling, but it reads
                            // "teacherInfoList" into TeacherModel items and drives mAdapter.
                            if (json.getString("ret") == "1") {
                                val gson = Gson()
                                val listType = object : TypeToken<List<TeacherModel>>() {}.type
                                collects = gson.fromJson<ArrayList<TeacherModel>>(json.optString("teacherInfoList"), listType) ?: arrayListOf()
                                if (mAdapter != null)
                                    // collects has just been replaced by the parsed list, so the
                                    // adapter receives it before notifyDataSetChanged.
                                    mAdapter?.setmDatas(collects!!)
                                mAdapter?.notifyDataSetChanged()
                            } else {
                                if (!collects.isNullOrEmpty())
                                    collects?.clear()
                                mAdapter?.notifyDataSetChanged()
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            if (!collects.isNullOrEmpty())
                                collects?.clear()
                            mAdapter?.notifyDataSetChanged()
                        }
                        // The error frame follows collects, so a successful but empty favourites
                        // list shows it just like a failure does.
                        flCollect_error.visibility = if (collects.isNullOrEmpty()) View.VISIBLE else View.GONE
                        swCollect.isRefreshing = false
                        subscription?.cancel()
                    }

                    // A failed request clears any favourites shown earlier, so stale teachers are
                    // not left on screen.
                    override fun onError(t: Throwable?) {
                        if (!collects.isNullOrEmpty())
                            collects?.clear()
                        mAdapter?.notifyDataSetChanged()
                        flCollect_error.visibility = if (collects.isNullOrEmpty()) View.VISIBLE else View.GONE
                        swCollect.isRefreshing = false
                        subscription?.cancel()
                    }

                })
    }

}
