/*
 * Drives a multi-step demand form: each toViewN call first resets the view with
 * defaultViewVisible, then asks it to show one step, passing option lists where that step needs
 * them. Subject names and their check flags are built once and kept on the presenter, so choices
 * survive going back to step one, while grade groups are rebuilt on every visit to step two.
 * showSubmitDialog opens a confirm dialog whose submit button sends the Demand as a signed form
 * request, and a reply with ret "1" closes the view.
 */
package com.vellatra.teacher.ui.demand

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button

import com.vellatra.teacher.R
import com.vellatra.teacher.base.HttpRetrofit
import com.vellatra.teacher.base.HttpService
import com.vellatra.teacher.model.Demand
import com.vellatra.teacher.model.DemandDate
import com.vellatra.teacher.model.DemandGrade
import com.vellatra.teacher.showToast
import com.vellatra.teacher.utils.MD5
import com.vellatra.teacher.utils.SPUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.json.JSONException
import org.json.JSONObject
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription

/**
 * Every use of view is a safe call, so with a null view the presenter's calls to it do nothing.
 */
class DemandPresenter(val view: DemandContract.View?) : DemandContract.Presenter {

    private var subjects: ArrayList<String>? = null
    private var dates: ArrayList<DemandDate>? = null
    /**
     * Parallel to subjects: the flag at index i belongs to the subject at index i.
     */
    private var mSubjectChecks: ArrayList<Boolean>? = null

    private var dialog: Dialog? = null

    init {
        // Registers this presenter with the view as soon as it is built.
        view?.setPresenter(this)
    }

    override fun start() {
        toView1()
    }

    override fun showSubmitDialog(context: Context, root: ViewGroup, data: Demand, id: String) {
        // The dialog and its click handlers are built only on the first call, so the handlers keep
        // the context, data and id from that call; later calls only show it again.
        if (dialog == null) {
            dialog = Dialog(context, R.style.about_dialog)
            var view = LayoutInflater.from(context).inflate(R.layout.dialog_demand_submit, root, false)
            dialog?.setContentView(view)
            val submit: Button = view.findViewById(R.id.btnDialog_submit)
            val restart: Button = view.findViewById(R.id.btnDialog_restart)
            submit.setOnClickListener { _ ->
                submitData(context, data, id)
                dialog?.dismiss()
            }
            restart.setOnClickListener { _ ->
                dialog?.dismiss()
            }
        }
        dialog?.show()
    }

    override fun toView1() {
        // Filled only while null, so the list keeps its identity across visits.
        if (subjects == null) {
            subjects = ArrayList()
            subjects?.add("数学")
            subjects?.add("英语")
            subjects?.add("语文")
            subjects?.add("物理")
            subjects?.add("化学")
            subjects?.add("生物")
            subjects?.add("政治")
            subjects?.add("地理")
            subjects?.add("历史")
            subjects?.add("奥数")
            subjects?.add("科学")
            subjects?.add("不限")
        }
        if (mSubjectChecks == null) {
            mSubjectChecks = ArrayList()
            // One false flag per subject, e.g. 12 subjects give 12 unchecked flags. The view gets
            // this same list object, so flags it changes persist into later visits.
            for (i in 0 until subjects!!.size) mSubjectChecks?.add(false)
        }
        view?.defaultViewVisible()
        view?.setViewVisible1(subjects!!, mSubjectChecks!!)
    }

    override fun toView2() {
        // Three groups holding 6, 3 and 3 grades, rebuilt on each call.
        val grades = ArrayList<DemandGrade>()
        grades.add(DemandGrade("小学", arrayListOf("一年级", "二年级", "三年级", "四年级", "五年级", "六年级")))
        grades.add(DemandGrade("初中", arrayListOf("初一", "初二", "初三")))
        grades.add(DemandGrade("高中", arrayListOf("高一", "高二", "高三")))
        view?.defaultViewVisible()
        view?.setViewVisible2(grades)
    }

    override fun toView3() {
        view?.defaultViewVisible()
        view?.setViewVisible3()
    }

    override fun toView4() {
        view?.defaultViewVisible()
        // Falls back to an empty list while dates is null.
        view?.setViewVisible4(dates ?: arrayListOf())
    }

    override fun toView5() {
        view?.defaultViewVisible()
        view?.setViewVisible5()
    }

    override fun toView6() {
        view?.defaultViewVisible()
        view?.setViewVisible6()
    }

    override fun toView7() {
        view?.defaultViewVisible()
        view?.setViewVisible7()
    }

    override fun toView8() {
        view?.defaultViewVisible()
        view?.setViewVisible8()
    }

    override fun stop() {
    }

    private fun submitData(context: Context, data: Demand, id: String) {
        val retrofit = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
        // Read from shared preferences with "2" as the default; it goes into both the signature
        // and the "type" field.
        val type = SPUtil.get(context, "app_type", "2")
        // The sign is the MD5 of the field values concatenated in a fixed order, with id and type
        // in their slots and a salt appended, so changing any value or the order changes the
        // signature.
        retrofit.getDatas("GetInfo", mutableMapOf(
                "sign" to MD5.stringToMD5(data.area + data.cla + data.day1 + data.day2 + data.day3 + data.day4 + data.day5 + data.day6 + data.day7
                        + data.extra + data.grade + id + data.mark + data.money + data.month + data.otherMark + data.purpose + data.qId + data.sex + data.special + data.src + data.km + type + data.week + "YOUR_SIGN_SALT"),
                "area" to data.area,
                "cla" to data.cla,
                "day1" to data.day1,
                "day2" to data.day2,
                "day3" to data.day3,
                "day4" to data.day4,
                "day5" to data.day5,
                "day6" to data.day6,
                "day7" to data.day7,
                "extra" to data.extra,
                "grade" to data.grade,
                "id" to id,
                "mark" to data.mark,
                "money" to data.money,
                "month" to data.month,
                "othermark" to data.otherMark,
                "purpose" to data.purpose,
                "qId" to data.qId,
                "sex" to data.sex,
                "special" to data.special,
                "src" to data.src,
                "km" to data.km,
                "type" to type,
                "week" to data.week,
                "action" to "QuestionInfo")).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Subscriber<String> {
            // Kept so onNext can cancel the stream once the first response is handled.
            var subscription: Subscription? = null

            override fun onNext(s: String?) {
                try {
                    // A null body throws here and is caught below, as is malformed JSON. Both show
                    // the failure toast.
                    val json = JSONObject(s!!)
                    // getString throws JSONException when "ret" is absent, which the catch below
                    // turns into the failure toast.
                    val ret = json.getString("ret")
                    if (ret == "1") {
                        showToast(context, "提交成功")
                        view?.close()
                    } else {
                        showToast(context, "提交失败")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    showToast(context, "提交失败")
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                    showToast(context, "提交失败")
                }
                // Runs after success or failure alike, so only the first emitted response is
                // processed.
                subscription?.cancel()
            }

            override fun onSubscribe(s: Subscription?) {
                // Asks for up to two items, though the cancel in onNext stops delivery after the
                // first.
                s?.request(2)
                subscription = s
            }

            override fun onError(t: Throwable) {
                // A network or stream error only shows the failure toast and leaves the view open.
                showToast(context, "提交失败")
            }

            override fun onComplete() {

            }

        })
    }
}
