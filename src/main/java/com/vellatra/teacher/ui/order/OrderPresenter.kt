/*
 * Loads order lists and drives payment for a view behind OrderContract. Constructing the presenter
 * registers it with the view. setType must be called before start, which loads the student list
 * for type "1" and the teacher list otherwise. getPay asks the server for payment data and passes
 * it to the view's toPay; getPayState then checks an order number and reports paySuccessful or an
 * error. All requests share one CompositeDisposable that stop clears, and results reach the
 * nullable view on the main thread.
 */
package com.vellatra.teacher.ui.order

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.vellatra.teacher.base.Constants
import com.vellatra.teacher.base.HttpRetrofit
import com.vellatra.teacher.base.HttpService
import com.vellatra.teacher.model.OrderStudent
import com.vellatra.teacher.model.OrderTeacher
import com.vellatra.teacher.utils.MD5
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONException
import org.json.JSONObject

class OrderPresenter(view: OrderContract.View?): OrderContract.Presenter {
	fun getView(): OrderContract.View? {
		return view
	}

	/**
	 * Kept nullable; every callback goes through getView()?., so with a null view results are
	 * dropped.
	 */
	private val view: OrderContract.View? = view
	private var id: String? = null
	private var type: String? = null
	/**
	 * Created with the presenter, so requests can be added before start. stop only clears it, so
	 * later calls still run.
	 */
	private var mCompositeDisposable: CompositeDisposable? = CompositeDisposable()

	init {
		view?.setPresenter(this)
	}

	/**
	 * start reads these when building its request; if start runs first they are null, and string
	 * concatenation puts "null" into the sign.
	 */
	override fun setType(type: String, id: String) {
		this.type = type
		this.id = id
	}

	override fun start() {
		// Only the exact string "1" selects students; any other value, including null, loads the
		// teacher list.
		if (type == "1") {
			getStudentData()
		} else {
			getTeacherData()
		}
	}

	override fun stop() {
		if (mCompositeDisposable != null) {
			if (!mCompositeDisposable!!.isDisposed)
				mCompositeDisposable!!.clear()
		}
	}

	override fun getStudentData() {
		val service = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)

		// The sign input is id, the literal "1100", then type, then the salt; for id "42" and type
		// "1" that is "4211001" followed by the salt.
		val map = mutableMapOf<String, String?>(
				Pair("sign", MD5.stringToMD5(id + "1100" + type + "YOUR_SIGN_SALT")),
				Pair("id", id),
				Pair("type", type),
				Pair("page", "1"),
				Pair("pageCount", "100"),
				Pair("action", "MyOrderListJ")
		)
		mCompositeDisposable?.add(service.getDatas("GetInfo", map)
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe( {
					try {
						val obj = JSONObject(it)
						if (obj.getString("ret") == "1") {
							val gson = Gson()
							// optString returns an empty string when "orderInfoList" is missing.
							// The TypeToken gives Gson the element type so the list holds
							// OrderStudent objects.
							val data = gson.fromJson<ArrayList<OrderStudent>>(
									obj.optString("orderInfoList"),
									object : TypeToken<List<OrderStudent>>() {}.type
							)
							getView()?.setStudentData(data)
						}
					} catch (e: JSONException) {
						e.printStackTrace()
					}
				}, {
					getView()?.error()
				}, {

				}))
	}

	override fun getTeacherData() {
		val service = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)

		val map = mutableMapOf<String, String?>(
				Pair("sign", MD5.stringToMD5(id + "1100" + type + "YOUR_SIGN_SALT")),
				Pair("id", id),
				Pair("type", type),
				Pair("page", "1"),
				Pair("pageCount", "100"),
				Pair("action", "MyOrderListT")
		)
		mCompositeDisposable?.add(service.getDatas("GetInfo", map)
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe( {
					try {
						val obj = JSONObject(it)
						// A ret other than "1" is reported to the view as an error without a
						// message.
						if (obj.getString("ret") == "1") {
							val gson = Gson()
							val data = gson.fromJson<ArrayList<OrderTeacher>>(
									obj.optString("orderInfoTList"),
									object : TypeToken<List<OrderTeacher>>() {}.type
							)
							getView()?.setTeacherData(data)
						} else {
							getView()?.error()
						}
					} catch (e: JSONException) {
						e.printStackTrace()
					}
				}, {
					getView()?.error()
				}, {

				}))

	}

	/**
	 * userId comes from Constants.getAndroidId, not from the id parameter. The sign input is id,
	 * oId, the pay type "3", type, userId and the salt, in that order.
	 */
	override fun getPay(context: Context, oId: String, id: String, type: String) {
		val userId = Constants.getAndroidId(context)
		val map = mutableMapOf<String, String?>(
				Pair("sign", MD5.stringToMD5(id + oId + "3" + type + userId + "YOUR_SIGN_SALT")),
				Pair("id", id),
				Pair("oId", oId),
				Pair("payType", "3"),
				Pair("type", type),
				Pair("userId", userId),
				Pair("action", "GetPay")
		)
		val service = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
		mCompositeDisposable?.add(service.getDatas("GetInfo", map)
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe( {
					try {
						val obj = JSONObject(it)
						if (obj.getString("ret") == "1") {
							// Each of orderNO, resp and sign must be present; a missing key throws
							// JSONException, which is only printed, so the view gets no call.
							getView()?.toPay(obj.getString("orderNO"), obj.getString("resp"), obj.getString("sign"))
						} else {
							getView()?.error(obj.getString("msg"))
						}
					} catch (e: JSONException) {
						e.printStackTrace()
					}
				}, {
					getView()?.error("获取支付失败")
				}, {

				}))
	}

	/**
	 * The sign covers only the order number and the salt; the order number is the one getPay hands
	 * to the view's toPay.
	 */
	override fun getPayState(orderNO: String) {
		val map = mutableMapOf<String, String>(
				Pair("sign", MD5.stringToMD5(orderNO + "YOUR_SIGN_SALT")),
				Pair("orderNO", orderNO),
				Pair("action", "GetPayState")
		)
		val service = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
		mCompositeDisposable?.add(service.getDatas("GetInfo", map)
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe( {
					try {
						val obj = JSONObject(it)
						if (obj.getString("ret") == "1") {
							getView()?.paySuccessful()
						} else {
							getView()?.error(obj.getString("msg"))
						}
					} catch (e: JSONException) {
						e.printStackTrace()
					}
				}, {
					// A failed request gets the same fixed message as a failed getPay.
					getView()?.error("获取支付失败")
				}, {

				}))
	}
}
