/*
 * Fetches a list of help entries from the server and opens a detail screen for the tapped one.
 * onCreate builds a HelpAdapter over an empty list and then calls getAllHelpData. That method
 * requests the first 30 entries on a new thread and swaps the parsed list into the adapter on the
 * main thread.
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
import com.vellatra.teacher.adapter.HelpAdapter
import com.vellatra.teacher.base.BaseActivity
import com.vellatra.teacher.base.HttpRetrofit
import com.vellatra.teacher.base.HttpService
import com.vellatra.teacher.model.Help
import com.vellatra.teacher.showToast
import com.vellatra.teacher.utils.MD5
import com.vellatra.teacher.utils.adapter.MultiItemTypeAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_help.*
import org.json.JSONException
import org.json.JSONObject
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription

/**
 * 使用帮助界面
 */
class HelpActivity : BaseActivity() {

    override fun getContentViewId(): Int {
        return R.layout.activity_help
    }

    /**
     * The list starts empty so the adapter can be built before any data arrives. It is replaced as
     * a whole when a response is parsed.
     */
    var mAdapter: HelpAdapter?=null
    var helps :ArrayList<Help>?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ivHelp_back.setOnClickListener { finish() }
        rvHelp.layoutManager = LinearLayoutManager(this)
        helps = arrayListOf()
        mAdapter = HelpAdapter(this,R.layout.layout_help_item,helps!!)
        rvHelp.adapter = mAdapter
        mAdapter?.setOnItemClickListener(object : MultiItemTypeAdapter.OnItemClickListener<Help>{
            override fun onItemClick(view: View, holder: RecyclerView.ViewHolder, help: Help, position: Int) {
                val intent = Intent(this@HelpActivity, HelpDetailActivity::class.java)
                intent.putExtra("help",help)
                // The type must be exactly "help". Any other value makes HelpDetailActivity read a
                // "message" extra instead.
                intent.putExtra("type","help")
                startActivity(intent)
            }
            override fun onItemLongClick(view: View, holder: RecyclerView.ViewHolder, help: Help, position: Int): Boolean {
                return false
            }
        })
        getAllHelpData()
    }

    private fun getAllHelpData() {
        val httpService = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
        // The signature is the MD5 of the page and pageCount values sent below, followed by a
        // fixed suffix. Changing either request value means changing this concatenation too.
        val sign = MD5.stringToMD5("1" + "30" + "SIGN_SALT_PLACEHOLDER")
        val obj = mutableMapOf(
                "sign" to sign,
                "page" to "1",
                "pageCount" to "30",
                "action" to "GetHelpList")
        httpService.getDatas("GetInfo", obj)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<String> {
                    private var subscription:Subscription?=null
                    override fun onSubscribe(s: Subscription?) {
                        // A bounded number of items is requested, and onNext cancels after
                        // handling the first string, so onComplete has nothing to do.
                        s?.request(10)
                        subscription = s
                    }

                    override fun onNext(t: String?) {
                        try {
                            val json = JSONObject(t!!)
                            if (json.getString("ret") == "1") {
                                val gson = Gson()
                                // A missing helpInfoList gives an empty string, which Gson parses
                                // to null. helps!! then throws, and the NPE handler leaves the
                                // adapter's earlier rows in place.
                                helps = gson.fromJson<ArrayList<Help>>(json.optString("helpInfoList"), object : TypeToken<List<Help>>() {}.type)
                                mAdapter?.setmDatas(helps!!)
                                mAdapter?.notifyDataSetChanged()
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: NullPointerException) {
                            e.printStackTrace()
                        }
                        subscription?.cancel()
                    }

                    override fun onComplete() {
                    }

                    override fun onError(t: Throwable?) {
                        // Only stream errors reach here. A response whose ret is not "1" is
                        // dropped without a message.
                        showToast(this@HelpActivity, "加载失败")
                    }

                })
    }

}
