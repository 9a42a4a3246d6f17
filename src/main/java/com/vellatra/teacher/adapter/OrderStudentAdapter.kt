/*
 * Binds an OrderStudent to an order row in one of two layouts chosen by type, then sets the status
 * icon, status text and button label from status. Type "1" shows a teacher card with title,
 * price2, mark, picture and badges. Any other type builds a heading from subject and purposes,
 * hides those views, and shows an info line and price1 instead. Both branches set the visibility
 * of the same views, so what a row shows depends only on its own item.
 */
package com.vellatra.teacher.adapter

import android.content.Context

import com.vellatra.teacher.R
import com.vellatra.teacher.getSubjectImage
import com.vellatra.teacher.model.OrderStudent
import com.vellatra.teacher.utils.adapter.CommonAdapter
import com.vellatra.teacher.utils.adapter.ViewHolder

class OrderStudentAdapter(override val mContext: Context, override var mLayoutId: Int, override var mDatas: ArrayList<OrderStudent>) :
    CommonAdapter<OrderStudent>(mContext, mLayoutId, mDatas) {

    override fun convert(holder: ViewHolder, t: OrderStudent, position: Int) {
        // Only the exact string "1" selects the teacher card; any other value takes the else
        // branch.
        if(t.type=="1") {
            holder.setText(R.id.tvLayout_name, t.title)
            holder.setTextAndVisible(R.id.tvLayout_price2, "￥"+t.price+"起", true)
            holder.setTextAndVisible(R.id.tvLayout_content, t.mark, true)
            holder.setVisible(R.id.tvLayout_info, false)
            holder.setVisible(R.id.tvLayout_price1, false)
            holder.setText(R.id.tvLayout_text, "教龄"+t.tAge+"年 "+t.tSchool+" 已授"+t.tCount+"课")
            holder.setImageView(R.id.ivLayout_icon, t.pic)
            holder.setVisible(R.id.ivLayout_smrz, t.authCard=="1")
            holder.setVisible(R.id.ivLayout_zgrz, t.authCert=="1")
            holder.setVisible(R.id.ivLayout_xlrz, t.authDegree=="1")
        } else {
            val name: StringBuilder = StringBuilder()
            if(t.subject.isNotEmpty()) {
                name.append(t.subject)
            }
            // With subject "S" and purpose ",a,b,c", the heading becomes "Sa、b"; only the first
            // two purposes are used, joined by 、.
            val purposes = ArrayList(t.purpose.split(","))
            // a leading comma leaves an empty first entry
            if(purposes[0].isEmpty()) purposes.removeAt(0)
            if(purposes.size>1) {
                name.append(purposes[0])
                name.append("、")
                name.append(purposes[1])
            } else if(purposes.size>0) {
                name.append(purposes[0])
            }

            holder.setText(R.id.tvLayout_name, name.toString())
            holder.setVisible(R.id.tvLayout_price2, false)
            holder.setVisible(R.id.tvLayout_content, false)

            holder.setText(R.id.tvLayout_text, "教龄"+t.tAge+"年 "+t.tSchool+" 已授"+t.tCount+"课")
            holder.setImageResource(R.id.ivLayout_icon, getSubjectImage(t.subject))
            holder.setVisible(R.id.ivLayout_smrz, false)
            holder.setVisible(R.id.ivLayout_zgrz, false)
            holder.setVisible(R.id.ivLayout_xlrz, false)

            // info joins sex plus 老师, special and extra with 、, adding a separator only after a
            // non-empty part. An empty sex with special "x" and extra "y" gives "x、y".
            val info: StringBuilder = StringBuilder()
            if(t.sex.isNotEmpty()) {
                info.append(t.sex)
                info.append("老师")
            }
            if(t.special.isNotEmpty()) {
                if(info.isNotEmpty()) info.append("、")
                info.append(t.special)
            }
            if(t.extra.isNotEmpty()) {
                if(info.isNotEmpty()) info.append("、")
                info.append(t.extra)
            }
            holder.setTextAndVisible(R.id.tvLayout_info, info.toString(), true)
            holder.setTextAndVisible(R.id.tvLayout_price1, "￥"+t.money+"起", true)
        }



        // Statuses other than "1", "2" and "3" match no case and leave the status icon, text and
        // button label as they were.
        when(t.status) {
            "1" -> {
                holder.setImageResource(R.id.ivLayout_order, R.mipmap.my_ic_phone)
                holder.setText(R.id.tvLayout_order, "需求已提交,请耐心等等客服联系")
                holder.setText(R.id.btnLayout_cancel, "取消订单")
            }
            "2" -> {
                holder.setImageResource(R.id.ivLayout_order, R.mipmap.my_ic_affirm)
                holder.setText(R.id.tvLayout_order, "订单已确认,请耐心等待老师授课")
                holder.setText(R.id.btnLayout_cancel, "取消订单")
            }
            "3" -> {
                holder.setImageResource(R.id.ivLayout_order, R.mipmap.my_ic_complete)
                holder.setText(R.id.tvLayout_order, "教学课程已完成")
                holder.setText(R.id.btnLayout_cancel, "删除订单")
            }
        }
    }
}
