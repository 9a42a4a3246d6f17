/*
 * Shows one Demand that arrives in the launching Intent under "data", and lets the user delete it
 * or edit it. onCreate reads the demand before initView fills the labels, so initView works only
 * from that extra. The cancel button opens a confirmation dialog. Its confirm action signs a
 * DelPubInfo request, sends it through HttpRetrofit, and hands the reply to DeleteSubscriber on
 * the main thread. The pay button reopens DemandActivity with label "update" and the same demand.
 */
package com.vellatra.teacher.ui.demand

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.vellatra.teacher.R
import com.vellatra.teacher.base.BaseActivity
import com.vellatra.teacher.base.HttpRetrofit
import com.vellatra.teacher.base.HttpService
import com.vellatra.teacher.getSubjectImage
import com.vellatra.teacher.model.Demand
import com.vellatra.teacher.utils.MD5
import com.vellatra.teacher.utils.SPUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class DemandDetailActivity:BaseActivity(),View.OnClickListener{

    private var demand: Demand?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before initView, which reads this field. If the extra is missing the field
        // stays null, and initView then throws at the subject and purpose !! accesses.
        demand = intent.getParcelableExtra("data")
        initView()
        findViewById<ImageView>(R.id.ivDemandDetail_back).setOnClickListener(this)
        findViewById<Button>(R.id.btnDemandDetail_cancel).setOnClickListener(this)
        findViewById<Button>(R.id.btnDemandDetail_pay).setOnClickListener(this)
    }
    private fun initView(){
        val state = demand?.pubState

        val stateText= findViewById<TextView>(R.id.btnDemandDetail_type)
        val payButton = findViewById<Button>(R.id.btnDemandDetail_pay)
        // A pubState of "2" is shown as finished and "1" as published, and both hide the edit
        // button. Any other value, null included, is shown as pending review with the button
        // visible.
        when (state) {
            "2" -> {
                stateText.text="已完结"
                payButton.visibility=View.GONE
            }
            "1" -> {
                stateText.text="已发布"
                payButton.visibility=View.GONE
            }
            else -> {
                stateText.text="待审核"
                payButton.visibility=View.VISIBLE
            }
        }

        findViewById<TextView>(R.id.tvDemandDetail_title).text="${demand?.subject}教学-${demand?.cla}"

        findViewById<TextView>(R.id.tvDemandDetail_subject).text="${demand?.subject}教学-${demand?.cla}"

        // The area value 都可以 (either is fine) is replaced with text meaning at the student's home
        // or the teacher's home.
        if (demand?.area == "都可以") {
            findViewById<TextView>(R.id.tvDemandDetail_1_t).text="在自己家或老师家"
        } else {
            findViewById<TextView>(R.id.tvDemandDetail_1_t).text= "${demand?.area}"
        }

        findViewById<TextView>(R.id.tvDemandDetail_2_t).text = "${demand?.sex}老师,${demand?.special},${demand?.extra}"

        findViewById<TextView>(R.id.tvDemandDetail_2_t).text ="${demand?.sex}老师,${demand?.special},${demand?.extra}"

        // Lists each weekday whose dayN field is non-empty, from Monday to Sunday, joined by 、.
        // For example, day1 and day3 set gives 周一、周三. If none is set, the label shows the prefix
        // with nothing after it.
        val dayBuilder = StringBuilder()
        if (!demand?.day1.isNullOrEmpty()) {
            if (dayBuilder.isNotEmpty()) {
                dayBuilder.append("、")
            }
            dayBuilder.append("周一")
        }
        if (!demand?.day2.isNullOrEmpty()) {
            if (dayBuilder.isNotEmpty()) {
                dayBuilder.append("、")
            }
            dayBuilder.append("周二")
        }
        if (!demand?.day3.isNullOrEmpty()) {
            if (dayBuilder.isNotEmpty()) {
                dayBuilder.append("、")
            }
            dayBuilder.append("周三")
        }
        if (!demand?.day4.isNullOrEmpty()) {
            if (dayBuilder.isNotEmpty()) {
                dayBuilder.append("、")
            }
            dayBuilder.append("周四")
        }
        if (!demand?.day5.isNullOrEmpty()) {
            if (dayBuilder.isNotEmpty()) {
                dayBuilder.append("、")
            }
            dayBuilder.append("周五")
        }
        if (!demand?.day6.isNullOrEmpty()) {
            if (dayBuilder.isNotEmpty()) {
                dayBuilder.append("、")
            }
            dayBuilder.append("周六")
        }
        if (!demand?.day7.isNullOrEmpty()) {
            if (dayBuilder.isNotEmpty()) {
                dayBuilder.append("、")
            }
            dayBuilder.append("周日")
        }
        findViewById<TextView>(R.id.tvDemandDetail_date).text= "辅导时间: $dayBuilder"
        findViewById<TextView>(R.id.tvDemandDetail_money).text ="￥${demand?.money}/课时"

        findViewById<TextView>(R.id.tvDemandDetail_3_t).text ="一周${demand?.week}"

        findViewById<TextView>(R.id.tvDemandDetail_4_t).text = demand?.otherMark

        findViewById<ImageView>(R.id.ivDemandDetail_icon).setImageResource(demand?.subject!!.getSubjectImage())

        val purpose = demand?.purpose
        // Splits purpose on commas and drops only a leading empty entry. For example, ",A,B" gives
        // [A, B]: type1 shows A, type2 shows B, and the summary shows A、B. An empty purpose leaves
        // the list empty, so no tag is shown, and any tags after the second are ignored.
        val type = purpose!!.split(",")
        val typeList  = type.toMutableList()
        if (typeList[0].isEmpty()) {
            typeList.removeAt(0)
        }
        if (typeList.size >=1){
            findViewById<TextView>(R.id.tvDemandDetail_type1).text = typeList[0]
            findViewById<TextView>(R.id.tvDemandDetail_type1).visibility= View.VISIBLE
            findViewById<TextView>(R.id.tvDemandDetail_m).text = typeList[0]
        }
        if (typeList.size >=2){
            findViewById<TextView>(R.id.tvDemandDetail_type2).text = typeList[1]
            findViewById<TextView>(R.id.tvDemandDetail_type2).visibility= View.VISIBLE
            findViewById<TextView>(R.id.tvDemandDetail_m).text ="${typeList[0]}、${typeList[1]}"
        }

    }
    override fun getContentViewId(): Int =R.layout.activity_demand_detail

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.ivDemandDetail_back->finish()

            R.id.btnDemandDetail_cancel->{
                // Opens a confirmation dialog; nothing is sent until the user confirms.
                showDelete(qid = demand?.qId!!,context = this,position = 0)
            }

            R.id.btnDemandDetail_pay->{
                // Reopens the editing screen in update mode with the same demand object.
                val intent = Intent(this@DemandDetailActivity,DemandActivity::class.java)
                intent.putExtra("label","update")
                intent.putExtra("data",demand)
                startActivity(intent)
            }

        }
    }
    private fun showDelete(qid: String, context: Context, position:Int){
        val builder = AlertDialog.Builder(context)
        builder.setTitle("确认删除此发布?")
        builder.setMessage("确认后您的发布将被删除，不可恢复")
        builder.setIcon(R.drawable.ic_warning_black_24dp)
        builder.setNegativeButton(R.string.cancel, null)
        // Only the positive button calls delete; the negative button just dismisses the dialog.
        builder.setPositiveButton(R.string.confirm) { _, _ -> delete(qid,context) }
        builder.show()
    }
    /**
     * Builds the signed DelPubInfo request. The user id and app type come from SPUtil, with
     * defaults of empty and "1". The sign is the MD5 of id, qId, type and a fixed suffix joined in
     * that order. The request runs on a new thread, and the result is delivered on the main thread
     * to DeleteSubscriber, which shows the outcome as a toast.
     */
    private fun delete(qId: String, context: Context){
        val id = SPUtil.get(context, "user_id", "")
        val type = SPUtil.get(context, "app_type", "1")
        val sign = MD5.stringToMD5("$id$qId${type}YOUR_SIGN_SALT")
        val map = mutableMapOf("id" to id, "qId" to qId,
                "type" to type, "action" to "DelPubInfo","sign" to sign)
        HttpRetrofit.getStringRetrofit().create(HttpService::class.java).getDatas("GetInfo", map)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(DeleteSubscriber(context))
    }
}
