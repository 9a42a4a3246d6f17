/*
 * Fills each order row from an OrderTeacher: a subject and grade title, up to two purpose tags,
 * time, schedule, teaching location and a joined list of teacher requirements. The status string
 * then picks the icon, the message and which of the pay button, price and divider show. For paid
 * orders the button moves into placeholder place1 and gets a new label. A click opens
 * OrderInfoActivity for a paid order and otherwise passes the order id to onPayListener.
 */
package com.vellatra.teacher.adapter

import android.content.Context
import android.content.Intent
import android.view.View

import androidx.constraintlayout.widget.Placeholder

import com.vellatra.teacher.R
import com.vellatra.teacher.getSubjectImage
import com.vellatra.teacher.model.OrderTeacher
import com.vellatra.teacher.ui.order.OrderInfoActivity
import com.vellatra.teacher.utils.adapter.CommonAdapter
import com.vellatra.teacher.utils.adapter.ViewHolder

class OrderTeacherAdapter(override val mContext: Context, override var mLayoutId: Int, override var mDatas: ArrayList<OrderTeacher>) : CommonAdapter<OrderTeacher>(mContext, mLayoutId, mDatas) {
    /**
     * Gets the order id when the button is clicked on an order that is not paid; while this is
     * null, those clicks do nothing.
     */
    var onPayListener: OnPayListener? = null

    override fun convert(holder: ViewHolder, t: OrderTeacher, position: Int) {
        holder.setText(R.id.tvLayout_title, String.format("%s教学-%s", t.subject, t.grade))
        // split always returns at least one element, so index 0 exists. A leading comma or an
        // empty purpose leaves an empty first item, which is dropped. For example "" gives no
        // tags, ",a" one, "a,b" two, and "a,b,c" three, which hides both tags.
        val purposeList = ArrayList(t.purpose.split(","))
        if (purposeList[0].isEmpty()) {
            purposeList.removeAt(0)
        }
        when (purposeList.size) {
            1 -> {
                holder.setTextAndVisible(R.id.tvLayout_type1, purposeList[0], true)
                holder.setTextAndVisible(R.id.tvLayout_type2, "", false)
            }
            2 -> {
                holder.setTextAndVisible(R.id.tvLayout_type1, purposeList[0], true)
                holder.setTextAndVisible(R.id.tvLayout_type2, purposeList[1], true)
            }
            else -> {
                holder.setTextAndVisible(R.id.tvLayout_type1, "", false)
                holder.setTextAndVisible(R.id.tvLayout_type2, "", false)
            }
        }
        holder.setText(R.id.tvLayout_time, t.stamp)
        holder.setText(R.id.tvLayout_date, "辅导时间: ${t.day}")
        // Only the exact value 都可以 is replaced, by a fixed text naming both home options; any
        // other area is shown as given.
        if (t.area == "都可以")
            holder.setText(R.id.tvLayout_way, "授课方式: 在自己家或老师家")
        else
            holder.setText(R.id.tvLayout_way, "授课方式: ${t.area}")
        // Empty parts are skipped, and separators go only between parts that are present. For
        // example sex 男, an empty special and extra 周末 give 男老师、周末; if all are empty, only the
        // label is left.
        val requirements = StringBuilder()
        if (t.sex.isNotEmpty()) {
            requirements.append(t.sex)
            requirements.append("老师")
        }
        if (t.special.isNotEmpty()) {
            if (requirements.isNotEmpty()) requirements.append("、")
            requirements.append(t.special)
        }
        if (t.extra.isNotEmpty()) {
            if (requirements.isNotEmpty()) requirements.append("、")
            requirements.append(t.extra)
        }
        holder.setText(R.id.tvLayout_yao, "教师要求: $requirements")
        // 0 已提交 1 待支付 2 已支付 3 已完成
        // A recycled row may hold the pay button in place1 from a paid order; put it back first.
        (holder.getView(R.id.place1) as Placeholder?)?.setContentId(View.NO_ID)
        // Only statuses 0 to 3 are handled. Any other status leaves the icon, message and button
        // views as the recycled row last had them.
        when (t.status) {
            "0" -> {
                holder.setImageResource(R.id.ivLayout_order, R.mipmap.my_ic_phone)
                holder.setText(R.id.tvLayout_order, "需求已提交,请耐心等等客服联系")
                holder.setVisible(R.id.btnLayout_pay, false)
                holder.setVisible(R.id.tvLayout_pay_text, false)
                holder.setVisible(R.id.tvLayout_pay, false)
                holder.setVisible(R.id.vLayout_line, View.INVISIBLE)
            }
            "1" -> {
                holder.setImageResource(R.id.ivLayout_order, R.mipmap.my_ic_affirm)
                holder.setText(R.id.tvLayout_order, "订单已确认,等待支付")
                holder.setText(R.id.btnLayout_pay, "立即支付")
                holder.setVisible(R.id.btnLayout_pay, true)
                holder.setVisible(R.id.tvLayout_pay_text, true)
                holder.setTextAndVisible(R.id.tvLayout_pay, "￥${t.price}", true)
                holder.setVisible(R.id.vLayout_line, true)
            }
            "2" -> {
                holder.setImageResource(R.id.ivLayout_order, R.mipmap.my_ic_affirm)
                holder.setText(R.id.tvLayout_order, "已支付,教学课程等待完成")
                // The ConstraintLayout Placeholder takes over the button's layout position, so in
                // this state the button shows where place1 sits.
                val view = holder.getView(R.id.place1) as Placeholder?
                view?.setContentId(R.id.btnLayout_pay)
                holder.setText(R.id.btnLayout_pay, "上课信息")
                holder.setVisible(R.id.btnLayout_pay, true)
                holder.setVisible(R.id.tvLayout_pay_text, false)
                holder.setVisible(R.id.tvLayout_pay, false)
                holder.setVisible(R.id.vLayout_line, View.INVISIBLE)
            }
            "3" -> {
                holder.setImageResource(R.id.ivLayout_order, R.mipmap.my_ic_complete)
                holder.setText(R.id.tvLayout_order, "教学课程已完成")
                holder.setVisible(R.id.btnLayout_pay, false)
                holder.setVisible(R.id.tvLayout_pay_text, false)
                holder.setVisible(R.id.tvLayout_pay, false)
                holder.setVisible(R.id.vLayout_line, View.INVISIBLE)
            }
        }
        // A new listener is set on every bind and captures this row's order, so a recycled row
        // acts on the order it now shows. The status is read again when the click happens.
        holder.setOnClickListener(R.id.btnLayout_pay, object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (t.status == "2") {
                    //查看上课信息
                    val intent = Intent(mContext, OrderInfoActivity::class.java)
                    intent.putExtra("id", t.id)
                    mContext.startActivity(intent)
                } else if (onPayListener != null) {
                    onPayListener?.onClickPay(t.id)
                }
            }
        })
        holder.setImageResource(R.id.ivLayout_icon, getSubjectImage(t.subject))
    }

    /**
     * The host sets an implementation on onPayListener; it receives the clicked order's id.
     */
    interface OnPayListener {
        fun onClickPay(oId: String)
    }
}
