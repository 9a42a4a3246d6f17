/*
 * Binds each Demand to a row showing its subject, status, teaching mode, teacher requirements,
 * weekly days, fee and up to two purpose tags. The cancel button asks for confirmation, removes
 * the row from the backing list, and then sends a signed delete request whose outcome is shown as
 * a toast. The pay button appears only for entries whose state is neither "1" nor "2", and it
 * reopens the demand in DemandActivity.
 */
package com.vellatra.teacher.adapter

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import com.vellatra.teacher.R
import com.vellatra.teacher.base.HttpRetrofit
import com.vellatra.teacher.base.HttpService
import com.vellatra.teacher.getSubjectImage
import com.vellatra.teacher.model.Demand
import com.vellatra.teacher.showToast
import com.vellatra.teacher.ui.demand.DemandActivity
import com.vellatra.teacher.utils.MD5
import com.vellatra.teacher.utils.SPUtil
import com.vellatra.teacher.utils.adapter.CommonAdapter
import com.vellatra.teacher.utils.adapter.ViewHolder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONException
import org.json.JSONObject
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription

class CollectAdapter(override val mContext: Context, override var mLayoutId: Int, override var mDatas: ArrayList<Demand>) :
     CommonAdapter<Demand>(mContext, mLayoutId, mDatas) {

    override fun convert(holder: ViewHolder, t: Demand, position: Int) {

        holder.setText(R.id.tvLayout_title, t.subject + "教学-" + t.cla)
        // States "1" and "2" hide the pay button; every other value, including null, shows it.
        when (t.pubState) {
            "1" -> {
                holder.setText(R.id.tvLayout_type, "已发布")
                holder.setVisible(R.id.btnLayout_pay, false)
            }
            "2" -> {
                holder.setText(R.id.tvLayout_type, "已完结")
                holder.setVisible(R.id.btnLayout_pay, false)
            }
            else -> {
                holder.setText(R.id.tvLayout_type, "待审核")
                holder.setVisible(R.id.btnLayout_pay, true)
            }
        }
        holder.setText(R.id.tvLayout_way, "授课方式: " + t.area)
        holder.setText(R.id.tvLayout_yao, "教师要求: " + t.sex + "老师" + "," + t.special + "," + t.extra)

        // Builds the day list in weekday order and adds a separator only when the buffer already
        // holds a label; for example, day1 and day3 set gives two labels with one separator
        // between them and none in front.
        val sbDate = StringBuilder()
        if (!t.day1.isNullOrEmpty()) {
            if (sbDate.isNotEmpty()) sbDate.append("、")
            sbDate.append("周一")
        }
        if (!t.day2.isNullOrEmpty()) {
            if (sbDate.isNotEmpty()) sbDate.append("、")
            sbDate.append("周二")
        }
        if (!t.day3.isNullOrEmpty()) {
            if (sbDate.isNotEmpty()) sbDate.append("、")
            sbDate.append("周三")
        }
        if (!t.day4.isNullOrEmpty()) {
            if (sbDate.isNotEmpty()) sbDate.append("、")
            sbDate.append("周四")
        }
        if (!t.day5.isNullOrEmpty()) {
            if (sbDate.isNotEmpty()) sbDate.append("、")
            sbDate.append("周五")
        }
        if (!t.day6.isNullOrEmpty()) {
            if (sbDate.isNotEmpty()) sbDate.append("、")
            sbDate.append("周六")
        }
        if (!t.day7.isNullOrEmpty()) {
            if (sbDate.isNotEmpty()) sbDate.append("、")
            sbDate.append("周日")
        }

        holder.setText(R.id.tvLayout_date, "辅导时间: $sbDate")
        holder.setText(R.id.tvLayout_order, "费用: ￥" + t.money + "/课时")
        // Both subject and purpose are asserted non-null, so a null value in either throws while
        // the row binds.
        holder.setImageResource(R.id.ivLayout_icon, getSubjectImage(t.subject!!))
        // split always returns at least one piece, so a purpose of ",Math" yields ["", "Math"] and
        // loses the empty head, leaving one tag; an empty purpose leaves no tags and hides both
        // tag views.
        val types = ArrayList(t.purpose!!.split(","))
        if (types.size > 0) {
            if (types[0].isEmpty()) types.removeAt(0)
        }
        if (types.size > 0) {
            holder.setTextAndVisible(R.id.tvLayout_type1, types[0], true)
        } else {
            holder.setTextAndVisible(R.id.tvLayout_type1, "", false)
        }
        if (types.size > 1) {
            holder.setTextAndVisible(R.id.tvLayout_type2, types[1], true)
        } else {
            holder.setTextAndVisible(R.id.tvLayout_type2, "", false)
        }

        holder.setOnClickListener(R.id.btnLayout_cancel, object : View.OnClickListener {
            override fun onClick(v: View) {
                // The handler captures this row's position and id at bind time.
                showDelete(t.qId!!, mContext, position)
            }
        })

        holder.setOnClickListener(R.id.btnLayout_pay, object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(mContext, DemandActivity::class.java)
                intent.putExtra("label", "update")
                // Putting the Demand itself into the intent requires it to be serializable or
                // parcelable.
                intent.putExtra("data", t)
                mContext.startActivity(intent)
            }
        })


    }

    /**
     * Cancel only closes the dialog; confirm updates the list and then calls delete.
     */
    private fun showDelete(qid: String, mContext: Context, position: Int) {
        val builder = AlertDialog.Builder(mContext)
        builder.setTitle("确认删除此发布?")
        builder.setMessage("确认后您的发布将被删除，不可恢复")
        builder.setIcon(R.drawable.ic_warning_black_24dp)
        builder.setNegativeButton(R.string.cancel, null)
        builder.setPositiveButton(R.string.confirm, object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                // The row is removed and the list refreshed before the request goes out, so it
                // disappears whatever the server replies.
                datas.removeAt(position)
                notifyDataSetChanged()
                delete(qid, mContext)
            }
        })
        builder.show()
    }

    /**
     * Sends the DelPubInfo action to the GetInfo endpoint with the stored user id and app type,
     * using the given defaults when nothing is stored.
     */
    private fun delete(eId: String, context: Context) {
        val user_id = SPUtil.get(context, "user_id", "")
        val app_type = SPUtil.get(context, "app_type", "1")
        val appkey = "APP_SIGN_KEY"
        // The sign is the MD5 of user id, publication id, app type and the fixed key, concatenated
        // in that order.
        val sign = MD5.stringToMD5(user_id + eId + app_type + appkey)
        val params = mutableMapOf(
            "id" to user_id,
            "qId" to eId,
            "type" to app_type,
            "action" to "DelPubInfo",
            "sign" to sign
        )

        val appService = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
        val load = appService.getDatas("GetInfo", params)
        load
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Subscriber<String> {
                var subscription: Subscription? = null
                override fun onSubscribe(s: Subscription?) {
                    // Up to ten items are requested, but onNext cancels after the first reply, so
                    // only one response is handled.
                    s?.request(10)
                    subscription = s
                }
                override fun onNext(t: String?) {
                    try {
                        val ret = JSONObject(t).getString("ret")
                        // Only a ret of "1" counts as success; a reply that is not JSON or has no
                        // ret is only logged, with no toast.
                        if (ret == "1") {
                            showToast(context, "删除成功")
                        } else {
                            showToast(context, "删除失败")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    subscription?.cancel()
                }
                override fun onComplete() {
                }
                override fun onError(t: Throwable?) {
                    // Network or stream errors show a failure toast, and the row stays removed
                    // from the list.
                    showToast(context, "删除失败")
                }
            })
    }

}
