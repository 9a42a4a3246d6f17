/*
 * Lists the current user's messages with pull-to-refresh. Each message opens either in a web page
 * or in the shared detail screen. onCreate wires a MessageAdapter over an empty list, loads once,
 * and reloads on each swipe. getAllMessageData signs a request with the stored user id, fetches
 * the first 30 messages off the main thread and replaces the adapter's list. flMessage_error is
 * shown whenever the resulting list is null or empty, whether from a failed request, a ret other
 * than "1", or an empty reply.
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
import com.vellatra.teacher.adapter.MessageAdapter
import com.vellatra.teacher.base.BaseActivity
import com.vellatra.teacher.base.HttpRetrofit
import com.vellatra.teacher.base.HttpService
import com.vellatra.teacher.model.MessageModel
import com.vellatra.teacher.ui.WebActivity
import com.vellatra.teacher.utils.MD5
import com.vellatra.teacher.utils.SPUtil
import com.vellatra.teacher.utils.adapter.MultiItemTypeAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_message.*
import org.json.JSONException
import org.json.JSONObject
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription

class MessageActivity : BaseActivity() {
    var mAdapter:MessageAdapter?=null
    var data : ArrayList<MessageModel>?=null
    override fun getContentViewId(): Int {
        return R.layout.activity_message
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ivMessage_back.setOnClickListener{finish()}
        swMessage.setColorSchemeResources(R.color.colorAccent)
        //recyclerview相关设置
        rvMessage.layoutManager = LinearLayoutManager(this)
        data = arrayListOf()
        mAdapter = MessageAdapter(this,R.layout.layout_message_item,data!!)
        rvMessage.adapter = mAdapter
        mAdapter?.setOnItemClickListener(object : MultiItemTypeAdapter.OnItemClickListener<MessageModel>{
            override fun onItemClick(view: View, holder: RecyclerView.ViewHolder, message: MessageModel, position: Int) {
                // A message with a URL opens in WebActivity. One with a null or empty urlStr goes
                // to HelpDetailActivity, which needs the "message" type to read the MessageModel
                // extra.
                if (message.urlStr.isNullOrEmpty()){
                    val intent = Intent(this@MessageActivity, HelpDetailActivity::class.java)
                    intent.putExtra("message",message)
                    intent.putExtra("type","message")
                    startActivity(intent)
                } else {
                    val intent = Intent(this@MessageActivity, WebActivity::class.java)
                    intent.putExtra("url",message.urlStr)
                    startActivity(intent)
                }

            }

            override fun onItemLongClick(view: View, holder: RecyclerView.ViewHolder, message: MessageModel, position: Int): Boolean {
                return false
            }
        })
        //获取数据
        getAllMessageData()
        swMessage.setOnRefreshListener {
            getAllMessageData()
        }

    }

    private fun getAllMessageData() {
        // Set here so the first load and each swipe both show the spinner. onNext, onError and
        // onComplete each clear it.
        swMessage.isRefreshing = true
        val httpService = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
        val userId = SPUtil.get(this, "user_id", "0")
        // "130" is the page "1" and pageCount "30" joined together. The signature is therefore the
        // MD5 of the user id, page, page count and a fixed suffix, so keep it in step with the map
        // below.
        val sign = MD5.stringToMD5(userId + "130" + "SIGN_SALT_PLACEHOLDER")
        val obj = mutableMapOf(
                "sign" to sign,
                "id" to userId,
                "page" to "1",
                "pageCount" to "30",
                "action" to "GetMessageList")
        httpService.getDatas("GetInfo", obj)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<String> {
                    private var subscription: Subscription?=null

                    override fun onComplete() {
                        swMessage.isRefreshing = false
                    }

                    override fun onSubscribe(s: Subscription?) {
                        s?.request(10)
                        subscription = s
                    }

                    override fun onNext(t: String?) {
                        try {
                            val json = JSONObject(t!!)
                            if (json.getString("ret") == "1") {
                                val gson = Gson()
                                // A missing messageInfoList gives an empty string, which Gson
                                // parses to null. data becomes null and data!! throws, and after
                                // the NPE handler the null list turns on the error overlay below.
                                data = gson.fromJson<ArrayList<MessageModel>>(json.optString("messageInfoList"), object : TypeToken<List<MessageModel>>() {}.type)
                                mAdapter?.setmDatas(data!!)
                                mAdapter?.notifyDataSetChanged()
                            }else {
                                // A ret other than "1" empties the list, so the check below shows
                                // the error overlay.
                                data?.clear()
                            }

                        } catch (e: JSONException) {
                            e.printStackTrace()
                            data?.clear()
                        } catch (e: NullPointerException) {
                            e.printStackTrace()
                        }
                        if (data.isNullOrEmpty()){
                            flMessage_error.visibility = View.VISIBLE
                        }else {
                            flMessage_error.visibility = View.GONE
                        }
                        // Cleared here as well as in onComplete, because the cancel below can end
                        // the stream without completion being signalled.
                        swMessage.isRefreshing = false
                        subscription?.cancel()
                    }

                    override fun onError(t: Throwable?) {
                        swMessage.isRefreshing = false
                        // A transport failure is shown as an empty list with the error overlay,
                        // not as a toast.
                        data?.clear()
                        if (data.isNullOrEmpty()){
                            flMessage_error.visibility = View.VISIBLE
                        }else {
                            flMessage_error.visibility = View.GONE
                        }
                    }

                })
    }

}
