/*
 * Shows one order's details and lets the user pay for it through the Alipay SDK. onCreate reads
 * the order id from the intent and asks the server for the order, and toInitView fills the views
 * from the parsed OrderDetail. Tapping pay starts a chain: getPay fetches a signed payment string,
 * toPay runs the SDK on a worker thread, mHandler gets the result back on the main thread, and
 * getPayState asks the server for the final state. All three requests share mCompositeDisposable,
 * which onDestroy clears so late responses do not touch views that are gone.
 */
package com.vellatra.teacher.ui.order

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View

import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.vellatra.teacher.getSubjectImage
import com.vellatra.teacher.showToast
import com.vellatra.teacher.R
import com.vellatra.teacher.base.BaseActivity
import com.vellatra.teacher.base.Constants
import com.vellatra.teacher.base.HttpRetrofit
import com.vellatra.teacher.base.HttpService
import com.vellatra.teacher.model.OrderDetail
import com.vellatra.teacher.pay.PayResult
import com.vellatra.teacher.utils.MD5
import com.vellatra.teacher.utils.SPUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_order_detail.*

import org.json.JSONException
import org.json.JSONObject

class OrderDetailActivity : BaseActivity(), View.OnClickListener {

    /**
     * Parsed order from the detail request; it stays null until a response with ret "1" arrives.
     */
    private var data: OrderDetail? = null
    /**
     * Order id from the intent's "id" extra; it is used in the detail request and the pay request.
     */
    private var oId: String? = null
    private var mCompositeDisposable: CompositeDisposable? = null

    @SuppressLint("HandlerLeak")
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // 15 is the what code that toPay sets; other codes are ignored.
                15 -> {
                    //数据返回成功
                    val payResult = PayResult(msg.obj as MutableMap<String, String>)

                    // The final state comes from the server query keyed by the order number in the
                    // message bundle, not from the SDK result map.
                    getPayState(msg.data.getString("orderNo")!!)//获取最终支付结果
                }
            }
        }
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_order_detail
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        oId = intent.getStringExtra("id")
        // The container must exist before getOrderDetail runs, because requests are only kept when
        // mCompositeDisposable is non-null.
        mCompositeDisposable = CompositeDisposable()
        ivOrderDetail_back.setOnClickListener(this)
        btnOrderDetail_pay.setOnClickListener(this)
        getOrderDetail()
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear() disposes pending requests so their callbacks never reach destroyed views; the
        // container can still take new ones.
        if (mCompositeDisposable != null) {
            if (!mCompositeDisposable!!.isDisposed) {
                mCompositeDisposable!!.clear()
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun getOrderDetail() {
        val service = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
        val userId = SPUtil.get(this, "user_id", "0")
        val type = SPUtil.get(this, "app_type", "1")
        val datas = mutableMapOf<String, String?>()
        // The sign is the MD5 of user id, order id and app type joined in that order plus a fixed
        // suffix; with user "7", order "42" and type "2" it hashes "7422" followed by the suffix.
        datas["sign"] = MD5.stringToMD5(userId + oId + type + "SIGN_SALT_PLACEHOLDER")
        datas["oId"] = oId
        datas["id"] = userId
        datas["type"] = type
        datas["action"] = "MyOrderInfo"
        // The request runs on a new thread and its result is handled on the main thread, so the
        // callback can update views.
        mCompositeDisposable?.add(service.getDatas("GetInfo", datas)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    try {
                        val jb = JSONObject(it)
                        // Only ret "1" fills the page; any other ret leaves it blank with no
                        // message, and malformed JSON is only logged.
                        if ("1" == jb.getString("ret")) {
                            val gson = Gson()
                            data = gson.fromJson<OrderDetail>(jb.optString("orderInfoDetail"), OrderDetail::class.java)
                            toInitView()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }, {
                    // A network or HTTP error ends here and only shows a toast.
                    showToast(this, "加载失败")
                }, {}
                )
        )
    }

    private fun toInitView() {
        if (null != data) {
            var name: String?
            ivOrderDetail_icon.setImageResource(getSubjectImage(data!!.subject!!))
            name = data!!.subject + "老师"
            tvOrderDetail_name.text = name
            tvOrderDetail_time.text = data!!.stamp
            tvOrderDetail_grade.text = data!!.grade
            tvOrderDetail_money.text = java.lang.String.format("%s元/小时", data!!.price)
            tvOrderDetail_date.text = data!!.day
            tvOrderDetail_p.text = java.lang.String.format("一周%s", data!!.week)
            // The area value "都可以" is shown as a longer phrase; any other value is shown as it is.
            if (data!!.area == "都可以") {
                tvOrderDetail_f.text = "在自己家或老师家"
            } else {
                tvOrderDetail_f.text = data!!.area
            }
            tvOrderDetail_address.text = data!!.showAddress
            tvOrderDetail_l.text = data!!.showTraffic
            // Joins special and extra with "、 " only when both are present: "A" and "B" give "A、
            // B", and only "B" gives "B".
            val sb = StringBuilder()
            if (data!!.special != null && data!!.special!!.isNotEmpty()) {
                sb.append(data!!.special)
            }
            if (data!!.extra != null && data!!.extra!!.isNotEmpty()) {
                if (sb.isNotEmpty()) {
                    sb.append("、 ")
                }
                sb.append(data!!.extra)
            }
            tvOrderDetail_j.text = sb.toString()

            // Status picks the icon, message and pay controls; a status other than "1", "2" or "3"
            // leaves those views as the layout sets them.
            when (data!!.status) {
                "1" -> {
                    ivOrderDetail_order.setImageResource(R.mipmap.my_ic_phone)
                    tvOrderDetail_order.text = "需求已提交,请耐心等等客服联系"
                    // The pay button and amount show only while the order is pending and app_type
                    // is not "1".
                    if (SPUtil.get(this, "app_type", "1") != "1") {
                        btnOrderDetail_pay.visibility = View.VISIBLE
                        tvOrderDetail_pay_text.visibility = View.VISIBLE
                        tvOrderDetail_pay.visibility = View.VISIBLE
                        tvOrderDetail_pay.text = "￥" + data!!.price
                    } else {
                        btnOrderDetail_pay.visibility = View.GONE
                        tvOrderDetail_pay_text.visibility = View.INVISIBLE
                        tvOrderDetail_pay.visibility = View.INVISIBLE
                    }
                }
                "2" -> {
                    ivOrderDetail_order.setImageResource(R.mipmap.my_ic_affirm)
                    tvOrderDetail_order.text = "订单已确认,请耐心等待老师授课"
                    btnOrderDetail_pay.visibility = View.GONE
                    tvOrderDetail_pay_text.visibility = View.INVISIBLE
                    tvOrderDetail_pay.visibility = View.INVISIBLE
                }
                "3" -> {
                    ivOrderDetail_order.setImageResource(R.mipmap.my_ic_complete)
                    tvOrderDetail_order.text = "教学课程已完成"
                    btnOrderDetail_pay.visibility = View.GONE
                    tvOrderDetail_pay_text.visibility = View.INVISIBLE
                    tvOrderDetail_pay.visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * 获取支付信息
     */
    @SuppressLint("CheckResult")
    private fun getPay(oId: String, id: String, type: String) {
        var map = mutableMapOf<String, String>()
        val androidId = Constants.getAndroidId(this)
        // The sign is the MD5 of id, order id, the fixed pay type "3", type and device id in that
        // order plus the suffix, matching the fields sent below.
        map["sign"] = MD5.stringToMD5(id + oId + "3" + type + androidId + "SIGN_SALT_PLACEHOLDER")
        map["id"] = id
        map["oId"] = oId
        map["payType"] = "3"
        map["type"] = type
        map["userId"] = androidId
        map["action"] = "GetPay"

        val service = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
        mCompositeDisposable?.add(service.getDatas("GetInfo", map)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                try {
                    val jb = JSONObject(it)
                    if ("1" == jb.getString("ret")) {
                        // ret "1" must carry orderNO, resp and sign; if one is missing getString
                        // throws JSONException and the failure is only logged.
                        toPay(jb.getString("orderNO"), jb.getString("resp"), jb.getString("sign"))
                    } else {
                        // Any other ret shows the server's msg text as a toast.
                        error(jb.getString("msg"))
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }, {
                error("获取支付失败")
            }, {}))
    }

    private fun error(error: String) {
        showToast(this, error)
    }

    /**
     * Sets the same views as status "2" in toInitView, so the page looks confirmed without
     * reloading the order.
     */
    private fun paySuccessful() {
        showToast(this, "支付成功,请耐心等待老师授课")
        ivOrderDetail_order.setImageResource(R.mipmap.my_ic_affirm)
        tvOrderDetail_order.text = "订单已确认,请耐心等待老师授课"
        btnOrderDetail_pay.visibility = View.GONE
        tvOrderDetail_pay_text.visibility = View.INVISIBLE
        tvOrderDetail_pay.visibility = View.INVISIBLE
    }

    @SuppressLint("CheckResult")
    private fun toPay(orderNO: String, resp: String, sign: String) {
        // An empty payment string ends the flow here with no message.
        if (TextUtils.isEmpty(resp)) {
            return
        }
        // payV2 blocks until the user finishes in the SDK, so it runs on its own thread and passes
        // the result back through mHandler.
        val payRunnable = Runnable {
            // 构造PayTask 对象
            val alipay = PayTask(this)
            // 调用支付接口，获取支付结果
            val result = alipay.payV2(resp, true)
            val msg = Message()
            msg.what = 15
            msg.obj = result
            val bundle = Bundle()
            // The order number goes in the bundle so handleMessage can pass it to getPayState.
            bundle.putString("orderNo", orderNO)
            msg.data = bundle
            mHandler.sendMessage(msg)
        }
        val payThread = Thread(payRunnable)
        payThread.start()
    }

    /**
     * 向服务端查询订单的最终支付结果
     */
    @SuppressLint("CheckResult")
    fun getPayState(orderNO: String) {
        val datas = mutableMapOf<String, String>()
        // This sign covers only the order number plus the suffix.
        val sign = MD5.stringToMD5(orderNO + "SIGN_SALT_PLACEHOLDER")
        datas["sign"] =sign
        datas["orderNO"] = orderNO
        datas["action"] = "GetPayState"

        val service = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
        mCompositeDisposable?.add(service.getDatas("GetInfo", datas)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                try {
                    val jb = JSONObject(it)
                    // Only ret "1" marks the order paid; any other answer shows msg and leaves the
                    // pay button visible for another try.
                    if ("1" == jb.getString("ret")) {
                        paySuccessful()
                    } else {
                        error(jb.getString("msg"))
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }, {
                error("获取支付失败")
            }, {}))
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivOrderDetail_back -> finish()
            R.id.btnOrderDetail_pay -> {
                val type = SPUtil.get(this, "app_type", "1")
                val id = SPUtil.get(this, "user_id", "0")
                // The activity must be started with an "id" extra, or oId!! throws when pay is
                // tapped.
                getPay(oId!!, id, type)
            }
        }
    }
}
