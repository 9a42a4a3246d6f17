/*
 * Shows the details of one order whose id arrives in the launching intent's "id" extra. onCreate
 * reads that id, creates the disposable container and starts getOrderDetail, which signs and sends
 * a "GetInfo" request. When the response has a ret of "1", the parsed OrderInfo is stored in data
 * and toInitView copies it into the views. Requests still pending when the screen closes are
 * cleared in onDestroy.
 */
package com.vellatra.teacher.ui.order

import android.os.Bundle
import android.view.View
import com.google.gson.Gson
import com.vellatra.teacher.R
import com.vellatra.teacher.base.BaseActivity
import com.vellatra.teacher.base.HttpRetrofit
import com.vellatra.teacher.base.HttpService
import com.vellatra.teacher.getSubjectImage
import com.vellatra.teacher.model.OrderInfo
import com.vellatra.teacher.showToast
import com.vellatra.teacher.utils.MD5
import com.vellatra.teacher.utils.SPUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_order_info.*
import org.json.JSONException
import org.json.JSONObject

class OrderInfoActivity: BaseActivity(), View.OnClickListener {
	/**
	 * Read once in onCreate and used both as the "oId" field and inside the sign.
	 */
	private var oId: String? = null
	private var mCompositeDisposable: CompositeDisposable? = null
	/**
	 * Set only by a successful response; toInitView does nothing while it is null.
	 */
	private var data: OrderInfo? = null
	override fun getContentViewId(): Int {
		return R.layout.activity_order_info
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		oId = intent.getStringExtra("id")
		mCompositeDisposable = CompositeDisposable()
		ivOrderInfo_back.setOnClickListener(this)
		getOrderDetail()
	}

	override fun onClick(view: View?) {
		when (view?.id) {
			R.id.ivOrderInfo_back -> finish()
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		// clear() disposes every pending request but leaves the container usable, so a response
		// arriving after the screen closes is not delivered to its views.
		if (mCompositeDisposable != null) {
			if (!mCompositeDisposable!!.isDisposed)
				mCompositeDisposable!!.clear()
		}
	}

	private fun getOrderDetail() {
		val service = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
		// Read from SPUtil with defaults "0" and "1" when nothing is stored.
		val userId = SPUtil.get(this, "user_id", "0")
		val appType = SPUtil.get(this, "app_type", "1")

		// The sign is the MD5 of the request values followed by the shared salt
		val map = mutableMapOf<String, String?>(
				Pair("sign", MD5.stringToMD5(userId + oId + appType + "YOUR_SIGN_SALT")),
				Pair("oId", oId),
				Pair("id", userId),
				Pair("type", appType),
				Pair("action", "GetAddress")
		)
		mCompositeDisposable?.add(service.getDatas("GetInfo", map)
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe( {
					try {
						val obj = JSONObject(it)
						// Any other ret value, or a body that is not JSON, leaves the screen
						// unfilled with no message; only a failed request shows a toast.
						if (obj.getString("ret") == "1") {
							val gson = Gson()
							data = gson.fromJson(obj.optString("orderAddressInfo"), OrderInfo::class.java)
							toInitView()
						}
					} catch (e: JSONException) {
						e.printStackTrace()
					}
				}, {
					showToast(this, "加载失败")
				}, {

				}))
	}

	private fun toInitView() {
		data?.let {
			// The title is the subject, a space, then at most the first two purpose entries.
			// Example: subject "Math", purpose ",a,b,c" splits to ["","a","b","c"], the leading
			// empty entry is dropped, and the title is "Math a,b".
			val subjects = StringBuilder(it.subject + " ")
			val purpose = it.purpose
			if (!purpose.isNullOrEmpty()) {
				val list = ArrayList(purpose.split(","))
				// Only the first entry is checked, so a leading comma is skipped but empty entries
				// further on are kept.
				if (list[0].isEmpty()) {
					list.removeAt(0)
				}
				if (list.size > 1) {
					subjects.append(list[0]).append(",").append(list[1])
				} else if (list.size > 0) {
					subjects.append(list[0])
				}
			}

			// subject must be non-null here, otherwise the !! throws.
			ivOrderInfo_icon.setImageResource(getSubjectImage(it.subject!!))
			tvOrderInfo_title.text = subjects.toString()
			tvOrderInfo_time.text = it.stamp
			tvOrderInfo_name.text = it.name
			tvOrderInfo_mobile.text = it.mobile
			tvOrderInfo_address.text = it.address
		}
	}
}
