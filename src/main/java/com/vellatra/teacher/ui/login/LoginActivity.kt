/*
 * Runs the phone login screen for two user kinds, teacher and parent, chosen by the stored
 * "app_type" value ("2" means teacher, anything else parent). Login takes one of two paths. In the
 * SMS path, tvLogin_code starts a 60-second TimeCount and a SendCode request, then btnLogin sends
 * UserLoginByCode. In the one-key path, the OneKeyLoginManager auth page opened by openLoginAuth
 * returns a result string that is posted as UserLoginByResult. Every server call in onCreate and
 * onClick goes through toHttpGetData, which picks the action by an integer type and handles the
 * reply on the main thread. Subscriptions share compositeDisposable and the countdown is held in
 * time; onDestroy stops both.
 */
package com.vellatra.teacher.ui.login

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.telephony.TelephonyManager
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View

import com.chuanglan.shanyan_sdk.OneKeyLoginManager
import com.chuanglan.shanyan_sdk.listener.OneKeyLoginListener
import com.chuanglan.shanyan_sdk.listener.OpenLoginAuthListener
import com.vellatra.teacher.R
import com.vellatra.teacher.showToast
import com.vellatra.teacher.base.BaseActivity
import com.vellatra.teacher.base.Constants
import com.vellatra.teacher.base.HttpRetrofit
import com.vellatra.teacher.base.HttpService
import com.vellatra.teacher.ui.WebActivity
import com.vellatra.teacher.utils.CityUtil
import com.vellatra.teacher.utils.ConfigUtils
import com.vellatra.teacher.utils.Logger
import com.vellatra.teacher.utils.MD5
import com.vellatra.teacher.utils.RegularUtils
import com.vellatra.teacher.utils.SPUtil
import com.vellatra.teacher.utils.SimpleDialog

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.ArrayList
import java.util.LinkedHashMap

import kotlinx.android.synthetic.main.activity_login.*

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements OnClickListener itself, so every view registered in onCreate is dispatched through
 * the single onClick by view id.
 */
class LoginActivity : BaseActivity(), View.OnClickListener {
    private var dialog: SimpleDialog? = null
    private var compositeDisposable: CompositeDisposable? = null
    /**
     * Set from each SendCode reply (true only when ret is "1"); btnLogin refuses to log in while
     * it is false.
     */
    private var isCode = false
    /**
     * Mirrors "app_type": true when the stored value is "2". toTeacherText flips it and writes the
     * matching value back.
     */
    private var isTeacher = true
    private var time: TimeCount? = null

    override fun getContentViewId(): Int {
        return R.layout.activity_login
    }

    /**
     * Cancels the countdown and clears all pending requests so that no timer tick or reply
     * callback touches the views of a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        time?.cancel()
        compositeDisposable?.apply {
            if(!isDisposed){
                clear()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        compositeDisposable = CompositeDisposable()
        // A missing preference defaults to "1", so a first launch shows the parent texts.
        isTeacher = (SPUtil.get(this, "app_type", "1") == "2")
        if(isTeacher){
            tvLogin_title.text = "老师登录"
            tvLogin_welcome.text = "尊敬的家教老师,欢迎登录示例学堂！"
        }else{
            tvLogin_title.text = "家长登录"
            tvLogin_welcome.text = "尊敬的家长,欢迎登录示例学堂！"
        }
        dialog = SimpleDialog(this)
        dialog?.showLoading(nsLogin)
        // The one-key auth page is opened immediately and the privacy text is requested in
        // parallel; both answers arrive asynchronously.
        openLoginAuth()
        toHttpGetData(2, "")
        ivLogin_back.setOnClickListener(this)
        ivLogin_eye.setOnClickListener(this)
        tvLogin_change.setOnClickListener(this)
        tvLogin_forget.setOnClickListener(this)
        lyLogin_address.setOnClickListener(this)
        btnLogin.setOnClickListener(this)
        btnLogin_other.setOnClickListener(this)
        tvLogin_code.setOnClickListener(this)
        tvLogin_yi.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivLogin_back -> {
                finish()
            }
            R.id.tvLogin_change, R.id.tvLogin_forget, R.id.lyLogin_address -> {
                showToast(this, "暂时只支持上海地区")
            }
            R.id.tvLogin_code -> {
                // The number is validated before the countdown starts, so an invalid entry never
                // disables the code button.
                if (RegularUtils.isMobileExact(etLogin_phone.text.toString())) {
                    getCode()
                } else {
                    showToast(this, "请正确输入手机号码")
                }
            }
            R.id.btnLogin_other -> {
                toTeacherText()
            }
            R.id.tvLogin_yi -> {
                // One-key login needs cellular data; when the check is false or cannot be read,
                // only a toast is shown.
                if (getMobileDataEnabled(this)) {
                    openLoginAuth()
                } else {
                    showToast(this, "此功能需要打开移动网络")
                }
            }
            R.id.btnLogin -> {
                // Needs a valid number and a successful SendCode reply; the typed code itself is
                // not checked locally and is sent as entered.
                if (RegularUtils.isMobileExact(etLogin_phone.text.toString())) {
                    if (isCode) {
                        toHttpGetData(1, "")
                    } else {
                        showToast(this, "请获取验证码")
                    }
                } else {
                    showToast(this, "请正确输入手机号码")
                }
            }
        }
    }

    /**
     * Cached dialog builder: once the city list has loaded, later showAddress calls reopen the
     * same dialog without reading the list again.
     */
    private var mBuilder: AlertDialog.Builder? = null

    private fun showAddress() {
        if (null == mBuilder) {
            var selected = ""
            // The city list is read on a new thread and the dialog is built on the main thread
            // when the list arrives.
            compositeDisposable?.add(Observable.just("")
                    .map { t ->
                        CityUtil().apply {
                            getAreaInfo(this@LoginActivity)
                        }.city
                    }
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { t: ArrayList<String>? ->
                        mBuilder = AlertDialog.Builder(this@LoginActivity).apply {
                            setTitle("选择地址")
                            // The ArrayList is copied into a CharSequence array because setItems
                            // takes an array.
                            val strings = Array<CharSequence>(t!!.size, { "" })
                            for (i in t.indices) {
                                strings[i] = t[i]
                            }
                            // Picking an entry writes the chosen city into tvLogin_forget; empty
                            // entries are ignored.
                            setItems(strings, DialogInterface.OnClickListener { dialog, which ->
                                selected = strings[which].toString()
                                if (selected.isNotEmpty()) {
                                    tvLogin_forget.text = selected
                                }
                            })
                            setNegativeButton(R.string.cancel, null)
                            show()
                        }
                    })
        } else {
            mBuilder?.show()
        }
    }

    /**
     * Swaps the role and persists it. The next login request reads app_type for both its type
     * field and its sign, so it uses the new role. btnLogin_other always names the role not
     * currently shown.
     */
    private fun toTeacherText() {
        isTeacher = !isTeacher
        if (isTeacher) {
            tvLogin_title.text = "老师登录"
            tvLogin_welcome.text = "尊敬的家教老师,欢迎登录示例学堂！"
            btnLogin_other.text = "家长登录"
            SPUtil.put(this@LoginActivity, "app_type", "2")
        } else {
            tvLogin_title.text = "家长登录"
            tvLogin_welcome.text = "尊敬的家长,欢迎登录示例学堂！"
            btnLogin_other.text = "老师登录"
            SPUtil.put(this@LoginActivity, "app_type", "1")
        }
    }

    private fun getCode() {
        // The 60 000 ms countdown with 1 000 ms ticks starts before the request is sent, so the
        // button stays disabled even if sending fails.
        time = TimeCount(1000 * 60.toLong(), 1000)
        time?.start()
        toHttpGetData(0, "")
    }

    /**
     * While ticking, the code button is disabled and shows whole seconds left; for example, 42 700
     * ms remaining gives 42700 / 1000 = 42. On finish it is enabled again with the retry text.
     */
    private inner class TimeCount(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
        override fun onFinish() {
            tvLogin_code.text = "重新获取"
            tvLogin_code.isEnabled = true
        }

        override fun onTick(millisUntilFinished: Long) {
            tvLogin_code.isEnabled = false
            tvLogin_code.text = (millisUntilFinished / 1000).toString() + "秒"
        }
    }

    /**
     * Builds the form for one action and posts it through HttpService.getDatas under "GetInfo".
     * Type 0 requests a code, 1 logs in by SMS code, 2 fetches the privacy text and 4 logs in with
     * a one-key result; result is read only for type 4. Each sign is the MD5 of the listed fields
     * concatenated in a fixed order with a fixed suffix, so changing the fields or their order
     * changes the sign.
     */
    private fun toHttpGetData(type: Int, result: String) {
        var decodedResult = result
        val mobile = etLogin_phone.text.toString()
        // LinkedHashMap keeps the parameters in insertion order.
        val params = LinkedHashMap<String, String>()
        when (type) {
            1 -> {
                val code = etLogin_code.text.toString()
                // Read at request time, so a role toggled by toTeacherText is what gets sent and
                // signed.
                val appType: String = SPUtil.get(this@LoginActivity, "app_type", "1")
                val androidId = Constants.getAndroidId(this@LoginActivity)
                val sign = MD5.stringToMD5(code + "Android" + mobile + "Android" + appType + androidId + "SIGN_KEY_PLACEHOLDER")
                params["mobile"] = mobile
                params["userId"] = androidId
                params["code"] = code
                params["sign"] = sign
                params["type"] = appType
                params["src"] = "Android"
                params["device"] = "Android"
                params["action"] = "UserLoginByCode"
            }
            0 -> {
                val androidId = Constants.getAndroidId(this@LoginActivity)
                val sign = MD5.stringToMD5(mobile + androidId + "SIGN_KEY_PLACEHOLDER")
                params["mobile"] = mobile
                params["userId"] = androidId
                params["sign"] = sign
                params["action"] = "SendCode"
            }
            2 -> {
                val sign = MD5.stringToMD5("SIGN_KEY_PLACEHOLDER")
                params["sign"] = sign
                params["action"] = "PrivacyConfig"
            }
            4 -> {
                val appType = SPUtil.get(this@LoginActivity, "app_type", "1")
                try {
                    // If decoding throws, decodedResult keeps the raw value.
                    decodedResult = URLDecoder.decode(result, "UTF-8")
                } catch (e: UnsupportedEncodingException) {

                }

                val androidId = Constants.getAndroidId(this@LoginActivity)
                // The sign is built from the raw result, the request carries the decoded one
                val sign = MD5.stringToMD5("Android$result" + "Android" + appType + androidId + "SIGN_KEY_PLACEHOLDER")
                params["userId"] = androidId
                params["result"] = decodedResult
                params["sign"] = sign
                params["type"] = appType
                params["src"] = "Android"
                params["device"] = "Android"
                params["action"] = "UserLoginByResult"
            }
        }
        val service = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
        // The loading dialog is shown for every type and is dismissed only in the error or
        // completion callback.
        dialog?.showDialog()
        compositeDisposable?.add(service.getDatas("GetInfo", params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ t: String? ->
                    try {
                        val jsonObject = JSONObject(t)
                        Logger.d(jsonObject.toString())
                        val ret: String
                        when (type) {
                            0 -> {
                                // The flag follows the latest SendCode reply, so a failed resend
                                // turns code login off again.
                                isCode = (jsonObject.getString("ret") == "1")
                                val msg = jsonObject.getString("msg")
                                showToast(this@LoginActivity, msg)
                            }
                            1, 4 -> {
                                ret = jsonObject.getString("ret")
                                // Both "1" and "2" count as success: the returned id is stored as
                                // user_id, app_login is set to true and the screen closes. For
                                // type 4 the mobile number comes from the reply because the user
                                // typed none; for type 1 it is the typed number.
                                if (ret == "1" || ret == "2") {
                                    val userId = jsonObject.getString("id")
                                    SPUtil.put(this@LoginActivity, "user_id", userId)
                                    if (type == 4) {
                                        val userMobile = jsonObject.getString("mobile")
                                        SPUtil.put(this@LoginActivity, "user_mobile", userMobile)
                                    } else {
                                        SPUtil.put(this@LoginActivity, "user_mobile", mobile)
                                    }
                                    SPUtil.put(this@LoginActivity, "app_login", true)
                                    showToast(this@LoginActivity, "登录成功")
                                    finish()
                                } else {
                                    showToast(this@LoginActivity, "登录失败")
                                }
                            }
                            2 -> {
                                ret = jsonObject.getString("ret")
                                val state = jsonObject.getString("state")
                                // Agreement text is built only when both ret and state are "1";
                                // otherwise tvLogin_xie keeps its layout text.
                                if (ret == "1" && state == "1") {
                                    val title = jsonObject.getString("title")
                                    val urlStr = jsonObject.getString("urlStr")
                                    initXie(title, urlStr)
                                }
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        if (type == 1 || type == 4) showToast(this@LoginActivity, "登录失败")
                    }
                }, { t ->
                    dialog?.dismiss()
                    // Network or HTTP errors end here instead of the completion callback, so the
                    // dialog is dismissed here too.
                    if (type == 0) showToast(this@LoginActivity, "验证码发送失败")
                    if (type == 1 || type == 4) showToast(this@LoginActivity, "登录失败")
                }, action@{
                    dialog?.dismiss()
                }))
    }

    /**
     * Turns the agreement title into tappable text. Each '|' in the title becomes a line break,
     * and each of up to three bracketed parts becomes a link to the matching '|'-separated entry
     * of url, opened in WebActivity. For example, "x[ab]y[cd]" has brackets at 1,4 and 6,9, and
     * the text becomes "xabycd". Span one runs from 1 to 3 ("ab") and span two from 6-2=4 to 9-3=6
     * ("cd").
     */
    private fun initXie(rawTitle: String, url: String) {
        val urls = url.split('|')
        var url1 = ""
        var url2 = ""
        var url3 = ""
        if (urls.isNotEmpty()) {
            url1 = urls[0]
            if (urls.size > 1) {
                url2 = urls[1]
            }
            if (urls.size > 2) {
                url3 = urls[2]
            }
        }
        var title = rawTitle
        if (title.contains('|')) {
            title = title.replace('|', '\n')
        }
        var lineIndexBegin = title.indexOf('[', 0)
        var lineIndexEnd = title.indexOf(']', 0)

        // Each later search starts from the previous ']', so the pairs are found in order. With no
        // further bracket the index is -1, and that link and any after it are skipped.
        var lineIndexBegin2 = title.indexOf('[', lineIndexEnd)
        var lineIndexEnd2 = title.indexOf(']', lineIndexEnd + 1)

        var lineIndexBegin3 = title.indexOf('[', lineIndexEnd2)
        var lineIndexEnd3 = title.indexOf(']', lineIndexEnd2 + 1)

        val string = title.replace("[", "").replace("]", "")
        val xie = SpannableStringBuilder(string)

        // Span offsets are shifted by the brackets removed before each position
        if (lineIndexBegin > 0 && lineIndexEnd > 0) {
            val clickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // An empty URL entry leaves the link inert, because taps then start nothing.
                    if (url1.isNotEmpty()) {
                        val intent = Intent(this@LoginActivity, WebActivity::class.java)
                        intent.putExtra("url", url1)
                        startActivity(intent)
                    }
                }
            }
            xie.setSpan(clickableSpan, lineIndexBegin, lineIndexEnd - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            if (lineIndexBegin2 > 0 && lineIndexEnd2 > 0) {
                val clickableSpan2 = object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        if (url2.isNotEmpty()) {
                            val intent = Intent(this@LoginActivity, WebActivity::class.java)
                            intent.putExtra("url", url2)
                            startActivity(intent)
                        }
                    }
                }
                xie.setSpan(clickableSpan2, lineIndexBegin2 - 2, lineIndexEnd2 - 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                if (lineIndexBegin3 > 0 && lineIndexEnd3 > 0) {
                    val clickableSpan3 = object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            if (url3.isNotEmpty()) {
                                val intent = Intent(this@LoginActivity, WebActivity::class.java)
                                intent.putExtra("url", url3)
                                startActivity(intent)
                            }
                        }
                    }
                    xie.setSpan(clickableSpan3, lineIndexBegin3 - 4, lineIndexEnd3 - 5, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                }
            }
        }
        // LinkMovementMethod is what makes the ClickableSpans react to taps.
        tvLogin_xie.movementMethod = LinkMovementMethod.getInstance()
        // Context.getColor(Int) exists from API 23; older versions go through Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tvLogin_xie.highlightColor = getColor(R.color.colorAccent)
        } else {
            tvLogin_xie.highlightColor = resources.getColor(R.color.colorAccent)
        }
        tvLogin_xie.text = xie
    }

    /**
     * Applies the auth page theme before opening the page. When a one-key result arrives the auth
     * page is closed first, and only code 1000 forwards the result to the type 4 login request;
     * other codes are only logged.
     */
    private fun openLoginAuth() {
        OneKeyLoginManager.getInstance().setAuthThemeConfig(ConfigUtils.getCJSConfig(this))
        OneKeyLoginManager.getInstance().openLoginAuth(false, object : OpenLoginAuthListener {
            override fun getOpenLoginAuthStatus(code: Int, result: String?) {
                Logger.d("打开: " + result)
            }
        }, object : OneKeyLoginListener {
            override fun getOneKeyLoginStatus(code: Int, result: String?) {
                OneKeyLoginManager.getInstance().finishAuthActivity()
                Logger.d("一键登录: " + result)
                if (code == 1000) {
                    toHttpGetData(4, result!!)
                }
            }
        })
    }

    /**
     * Posts the result under the CLLogin action. On ret "1", the returned mobile is passed to
     * toHttpGetData as the type 4 result. Errors and completion are ignored, and no loading dialog
     * is shown.
     */
    private fun toLoginAuthHttp(result: String) {
        val map = LinkedHashMap<String, String>()
        map["action"] = "CLLogin"
        map["result"] = result
        Logger.d(map.toString())
        val service = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
        compositeDisposable?.add(service.getDatas("GetInfo", map)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ t ->
                    try {
                        val jsonObject = JSONObject(t)
                        Logger.d(jsonObject.toString())
                        if (jsonObject.getString("ret") == "1") {
                            val mobile = jsonObject.getString("mobile")
                            toHttpGetData(4, mobile)
                        } else {
                            showToast(this@LoginActivity, "登录失败")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }, { t -> }, action@{

                }))
    }

    /**
     * On API 26 and later this asks TelephonyManager.isDataEnabled; older versions call
     * getDataEnabled by reflection. Any exception, such as a missing method or permission, yields
     * false.
     */
    private fun getMobileDataEnabled(context: Context): Boolean {
        return try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                tm.isDataEnabled
            } else {
                val method = tm.javaClass.getDeclaredMethod("getDataEnabled")
                method.invoke(tm) as Boolean
            }
        } catch (e: Exception) {
            Log.e("NetworkUtils", "getMobileDataEnabled: ", e)
            false
        }
    }
}
