/*
 * Shows one student's tutoring request to a teacher and lets the teacher book or cancel it.
 * onCreate reads the request id from the launching intent and starts getStudentDetail, which
 * fetches the record, parses it into data and hands off to toInitView to fill the screen. The
 * apply button's label is shared state: toInitView, applyData and cancelData write it, and onClick
 * reads it to decide between cancelling and opening the booking sheet. showDialog copies text out
 * of the already-filled screen views, so it only shows useful content after the detail load has
 * succeeded. All network calls go through the one CompositeDisposable, which is cleared in
 * onDestroy.
 */
package com.vellatra.teacher.ui.student

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.vellatra.teacher.R
import com.vellatra.teacher.base.BaseActivity
import com.vellatra.teacher.base.HttpRetrofit
import com.vellatra.teacher.base.HttpService
import com.vellatra.teacher.getSubjectImage
import com.vellatra.teacher.showToast
import com.vellatra.teacher.model.Demand
import com.vellatra.teacher.ui.ApplySuccessActivity
import com.vellatra.teacher.ui.login.SelectLoginActivity
import com.vellatra.teacher.ui.my.certification.CertificationStartActivity
import com.vellatra.teacher.utils.MD5
import com.vellatra.teacher.utils.SPUtil
import com.vellatra.teacher.weight.round.RoundedImageView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_student.*

import org.json.JSONException
import org.json.JSONObject

class StudentActivity : BaseActivity(), View.OnClickListener {
    /**
     * Created in onCreate before any request is made; every request subscription is added here so
     * that onDestroy can drop them together.
     */
    private var mCompositeDisposable: CompositeDisposable? = null
    private var auth: String? = "0"
    /**
     * Request id taken from the "qId" intent extra; it goes into every request and every signature
     * built in this class.
     */
    private var qId: String? = null
    /**
     * Parsed detail record, null until getStudentDetail succeeds; toInitView does nothing while it
     * is null.
     */
    private var data: Demand? = null
    /**
     * Replaced by a new bottom sheet on each showDialog call, so the close and confirm handlers
     * act on the most recently created sheet.
     */
    private var dialog: BottomSheetDialog? = null

    override fun getContentViewId(): Int {
        return R.layout.activity_student
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        qId = intent.getStringExtra("qId")
        mCompositeDisposable = CompositeDisposable()
        ivStudent_back.setOnClickListener(this)
        tvStudent_apply.setOnClickListener(this)
        getStudentDetail()
    }

    /**
     * clear() disposes the pending subscriptions, so a response arriving after the screen is gone
     * never reaches its views.
     */
    override fun onDestroy() {
        super.onDestroy()
        mCompositeDisposable?.run {
            if (!this.isDisposed) {
                this.clear()
            }
        }
    }

    /**
     * Loads the request detail and, only when the reply's "ret" is "1", stores it and renders it;
     * any other "ret" leaves the screen unchanged and shows no message.
     */
    private fun getStudentDetail() {
        val mService = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
        // A visitor who is not logged in is sent as user "0", so the detail can still be viewed
        // without an account.
        val uId = if (SPUtil.get(this, "app_login", false)) {
            SPUtil.get(this, "user_id", "0")
        } else {
            "0"
        }
        // The sign value is stringToMD5 of qId, then uId, then the literal "SIGN_SALT", joined in
        // that order. For qId "12" and a guest this is "120SIGN_SALT"; a null qId is joined as the
        // text "null".
        val params = mutableMapOf(
                "sign" to MD5.stringToMD5(qId + uId + "SIGN_SALT"),
                "qId" to qId,
                "uId" to uId,
                "action" to "StudentInfoDetail")
        mCompositeDisposable?.add(mService.getDatas("GetInfo", params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<String> {
                    try {
                        val mObject = JSONObject(it)
                        // getString throws JSONException when "ret" is absent, which the catch
                        // turns into the load-failure toast.
                        val mRet = mObject.getString("ret")
                        if (mRet == "1") {
                            val gson = Gson()
                            data = gson.fromJson(mObject.optString("studentInfoDetail"), Demand::class.java)
                            toInitView()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        showToast(this, "加载失败")
                    }
                }, Consumer<Throwable> {
                    showToast(this, "加载失败")
                }, Action {
                }))
    }

    /**
     * Fills the screen from data. Several later steps depend on it: showDialog copies these views,
     * and onClick reads the apply button's label.
     */
    private fun toInitView() {
        data?.let {
            ivStudent_icon.setImageResource(getSubjectImage(it.subject ?: ""))
            val stringBuilder = StringBuilder()
            stringBuilder.append(data?.subject)
            // A leading comma is dropped from purpose. For example, subject "数学" with purpose
            // ",作业辅导" shows "作业辅导" and the title "数学作业辅导".
            if (!it.purpose.isNullOrEmpty()) {
                val firstChar = it.purpose!!.substring(0, 1)
                if (firstChar == ",") {
                    tvStudent_m.text = it.purpose!!.substring(1)
                    stringBuilder.append(it.purpose!!.substring(1))
                } else {
                    tvStudent_m.text = it.purpose
                    stringBuilder.append(it.purpose)
                }
            }
            tvStudent_name.text = stringBuilder.toString()
            tvStudent_time.text = data?.stamp
            tvStudent_grade.text = data?.cla
            tvStudent_money.text = "%s元/小时".format(data?.money)
            // Each non-empty dayN field adds that weekday plus a space, in Monday-to-Sunday order.
            // With day1 and day3 set, the result is "周一 周三 ", including the trailing space.
            val dayBuilder = StringBuilder()
            if (!it.day1.isNullOrEmpty()) {
                dayBuilder.append("周一")
                dayBuilder.append(" ")
            }
            if (!it.day2.isNullOrEmpty()) {
                dayBuilder.append("周二")
                dayBuilder.append(" ")
            }
            if (!it.day3.isNullOrEmpty()) {
                dayBuilder.append("周三")
                dayBuilder.append(" ")
            }
            if (!it.day4.isNullOrEmpty()) {
                dayBuilder.append("周四")
                dayBuilder.append(" ")
            }
            if (!it.day5.isNullOrEmpty()) {
                dayBuilder.append("周五")
                dayBuilder.append(" ")
            }
            if (!it.day6.isNullOrEmpty()) {
                dayBuilder.append("周六")
                dayBuilder.append(" ")
            }
            if (!it.day7.isNullOrEmpty()) {
                dayBuilder.append("周日")
                dayBuilder.append(" ")
            }
            tvStudent_date.text = dayBuilder.toString()
            tvStudent_p.text = "一周%s".format(data?.week)
            // The value "都可以" ("either is fine") is shown as "at the student's home or the
            // teacher's home"; any other area value is shown as sent.
            if (data?.area == "都可以") {
                tvStudent_f.text = "在自己家或老师家"
            } else {
                tvStudent_f.text = data?.area
            }
            tvStudent_address.text = data?.showAddress
            tvStudent_l.text = data?.showTraffic
            // special and extra are joined with "、 " only when both are present. Either one alone
            // is shown with no separator, and if both are empty the view is left blank.
            val requirementBuilder = StringBuilder()
            if (!it.special.isNullOrEmpty()) {
                requirementBuilder.append(data?.special)
            }
            if (!data?.extra.isNullOrEmpty()) {
                if (requirementBuilder.isNotEmpty()) {
                    requirementBuilder.append("、 ")
                }
                requirementBuilder.append(data?.extra)
            }
            tvStudent_j.text = requirementBuilder.toString()
            tvStudent_cancel.text = "已有%s人申请".format(data?.applyCount)
            // Only applyState "1" changes the button, to "已预约" (booked). That label is what
            // onClick later treats as "already booked".
            if (!it.applyState.isNullOrEmpty()) {
                if (data?.applyState == "1") {
                    tvStudent_apply.text = "已预约"
                }
            }
        }
    }

    /**
     * Guests are sent to the login choice screen. A stored app_type of "1" (the default when none
     * is stored) gets the parents-only refusal. Any other type toggles on the button label: "已预约"
     * cancels the booking, and anything else opens the booking sheet.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivStudent_back -> {
                finish()
            }
            R.id.tvStudent_apply -> {
                val type = SPUtil.get(this, "app_type", "1")
                if (SPUtil.get(this, "app_login", false)) {
                    if (type == "1") {
                        showError()
                    } else {
                        if (tvStudent_apply.text.toString() == "已预约") {
                            cancelData(type)
                        } else {
                            showDialog()
                        }
                    }
                } else {
                    startActivity(Intent(this, SelectLoginActivity::class.java))
                }
            }
        }
    }

    /**
     * Books the request. The signature joins userId, qId, type and "SIGN_SALT", a different order
     * from the detail request. A reply of "1" marks the button as booked and moves to the success
     * screen; anything else shows a booking-failure toast.
     */
    private fun applyData(type: String) {
        val mService = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
        val userId = SPUtil.get(this, "user_id", "0")
        val params = mutableMapOf("sign" to MD5.stringToMD5(userId + qId + type + "SIGN_SALT"),
                "qId" to qId,
                "id" to userId,
                "type" to type,
                "action" to "QuestionApply")
        mCompositeDisposable?.add(mService.getDatas("GetInfo", params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<String> {
                    try {
                        val mObject = JSONObject(it)
                        val mRet = mObject.getString("ret")
                        if (mRet == "1") {
                            tvStudent_apply.text = "已预约"
                            toApplySuccessful()
                        } else {
                            showToast(this, "预约失败")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        showToast(this, "预约失败")
                    }
                }, Consumer<Throwable> {
                    showToast(this, "预约失败")
                }, Action {
                }))
    }

    /**
     * Opens the shared success screen with a label, then finishes this screen, so Back does not
     * return to the booked request.
     */
    private fun toApplySuccessful() {
        val intent = Intent(this, ApplySuccessActivity::class.java)
        intent.putExtra("label", "老师预约")
        startActivity(intent)
        finish()
    }

    /**
     * Signs and sends exactly as applyData does, with the action "QuestionCancel". On success it
     * sets the label back to "立即预约" (book now), so the next tap opens the booking sheet again.
     */
    private fun cancelData(type: String) {
        val mService = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
        val userId = SPUtil.get(this, "user_id", "0")
        val params = mutableMapOf("sign" to MD5.stringToMD5(userId + qId + type + "SIGN_SALT"),
                "qId" to qId,
                "id" to userId,
                "type" to type,
                "action" to "QuestionCancel")
        mCompositeDisposable?.add(mService.getDatas("GetInfo", params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<String> {
                    try {
                        val mObject = JSONObject(it)
                        val mRet = mObject.getString("ret")
                        if (mRet == "1") {
                            showToast(this, "取消预约成功")
                            tvStudent_apply.text = "立即预约"
                        } else {
                            showToast(this, "取消预约失败")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        showToast(this, "取消预约失败")
                    }
                }, Consumer<Throwable> {
                    showToast(this, "取消预约失败")
                }, Action {
                }))
    }

    private fun showError() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("抱歉,老师用户才可以申请")
        val span = SpannableString("您当前的登录身份是家长，若要变更身份\n请退出账号后选择\"老师登录\"")
        // getColor with a theme argument needs API 23 (M); older devices use the one-argument
        // form. Both branches produce the same span.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The message ends with the quoted text "老师登录". End index length-1 is exclusive and
            // points at the closing quote, so the span covers indices length-5 to length-2, which
            // are the four characters inside the quotes.
            span.setSpan(ForegroundColorSpan(resources.getColor(R.color.colorAccent, null)), span.length - 5, span.length - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        } else {
            span.setSpan(ForegroundColorSpan(resources.getColor(R.color.colorAccent)), span.length - 5, span.length - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }
        builder.setMessage(span)
        builder.setIcon(R.drawable.ic_warning_black_24dp)
        builder.setNegativeButton(R.string.understood, null)
        builder.show()
    }

    /**
     * Builds a booking confirmation sheet that repeats the request's details. Confirming re-checks
     * login, identity and certification state before calling applyData.
     */
    private fun showDialog() {
        dialog = BottomSheetDialog(this)
        // The parent is passed with attachToRoot false, so it only supplies layout parameters;
        // setContentView does the actual attaching.
        val inflate = LayoutInflater.from(this).inflate(R.layout.layout_student_bottom_dialog, findViewById<LinearLayout>(R.id.lyTeacher_collection), false)
        dialog?.setContentView(inflate)
        val ivDialog_icon: RoundedImageView = inflate.findViewById(R.id.ivDialog_icon)
        val ivDialog_close: ImageView = inflate.findViewById(R.id.ivDialog_close)
        val tvDialog_name: TextView = inflate.findViewById(R.id.tvDialog_name)
        val tvDialog_time: TextView = inflate.findViewById(R.id.tvDialog_time)
        val tvDialog_m: TextView = inflate.findViewById(R.id.tvDialog_m)
        val tvDialog_money: TextView = inflate.findViewById(R.id.tvDialog_money)
        val tvDialog_date: TextView = inflate.findViewById(R.id.tvDialog_date)
        val tvDialog_p: TextView = inflate.findViewById(R.id.tvDialog_p)
        val tvDialog_f: TextView = inflate.findViewById(R.id.tvDialog_f)
        val tvDialog_address: TextView = inflate.findViewById(R.id.tvDialog_address)
        val tvDialog_l: TextView = inflate.findViewById(R.id.tvDialog_l)
        val tvDialog_grade: TextView = inflate.findViewById(R.id.tvDialog_grade)
        val btnDialog_confirm: Button = inflate.findViewById(R.id.btnDialog_confirm)

        // The sheet copies the screen's current text rather than reading data again. If the detail
        // load failed, these views are still empty.
        ivDialog_icon.setImageResource(getSubjectImage(data?.subject ?: ""))
        tvDialog_name.text = tvStudent_name.text
        tvDialog_time.text = tvStudent_time.text
        tvDialog_m.text = tvStudent_m.text
        tvDialog_money.text = tvStudent_money.text
        tvDialog_date.text = tvStudent_date.text
        tvDialog_p.text = tvStudent_p.text
        tvDialog_f.text = tvStudent_f.text
        tvDialog_address.text = tvStudent_address.text
        tvDialog_l.text = tvStudent_l.text
        tvDialog_grade.text = tvStudent_grade.text

        ivDialog_close.setOnClickListener {
            dialog?.dismiss()
        }

        btnDialog_confirm.setOnClickListener {
            // The default here is "-1", unlike onClick's "1". A missing app_type therefore skips
            // the parents-only refusal and falls through to the certification check.
            val type = SPUtil.get(this, "app_type", "-1")
            if (SPUtil.get(this, "app_login", false)) {
                if (type == "1") {
                    showError()
                } else {
                    // Booking is only sent when user_authState is "1"; any other value leads to
                    // the certification prompt instead.
                    if (SPUtil.get(this, "user_authState", "0") == "1") {
                        applyData(type)
                    } else {
                        showNoAuth()
                    }
                }
            } else {
                showToast(this, "请先登录")
                startActivity(Intent(this, SelectLoginActivity::class.java))
            }
            // The sheet is dismissed after every branch, including refusals and the redirect to
            // login.
            dialog?.dismiss()
        }
        dialog?.show()
    }

    /**
     * Tells the teacher they must be certified before taking requests, and offers a shortcut to
     * the certification flow.
     */
    private fun showNoAuth() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("抱歉,您还未认证个人信息")
        val span = SpannableString("认证个人信息后才可接单，\n您可在\"我的-认证中心\"进行认证")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The message ends with the quoted "我的-认证中心" followed by the four-character "进行认证". So
            // length-5 is the closing quote, and the span from length-12 to length-5 (end
            // exclusive) covers the seven characters inside the quotes.
            span.setSpan(ForegroundColorSpan(resources.getColor(R.color.colorAccent, null)), span.length - 12, span.length - 5, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        } else {
            span.setSpan(ForegroundColorSpan(resources.getColor(R.color.colorAccent)), span.length - 12, span.length - 5, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }
        builder.setMessage(span)
        builder.setIcon(R.drawable.ic_warning_black_24dp)
        builder.setPositiveButton(R.string.cancel, null)
        // The negative slot holds the action button ("去认证", go certify) and the positive slot
        // holds cancel. Tapping it opens the certification flow but leaves this screen open.
        builder.setNegativeButton("去认证") { _, _ ->
            startActivity(Intent(this, CertificationStartActivity::class.java))
        }
        builder.show()
    }
}
