/*
 * Binds a student Demand to a row: subject icon, a heading of subject plus up to two purposes,
 * class with area, special and extra notes, starting price and stamp.
 */
package com.vellatra.teacher.adapter

import android.content.Context

import com.vellatra.teacher.R
import com.vellatra.teacher.getSubjectImage
import com.vellatra.teacher.model.Demand
import com.vellatra.teacher.utils.adapter.CommonAdapter
import com.vellatra.teacher.utils.adapter.ViewHolder

class MainStudentAdapter(override val mContext: Context, override var mLayoutId: Int, override var mDatas: ArrayList<Demand>) :
    CommonAdapter<Demand>(mContext, mLayoutId, mDatas) {

    override fun convert(holder: ViewHolder, t: Demand, position: Int) {
        holder.setImageResource(R.id.ivLayout_icon, getSubjectImage(t.subject!!))
        // purpose is comma-separated, so ",a,b,c" splits to ["", a, b, c]; the empty head is
        // dropped and the heading becomes subject+"a"+"b" with no separator. An empty purpose
        // leaves no entries, so only subject shows.
        val purposes = ArrayList(t.purpose!!.split(","))
        // a leading comma leaves an empty first entry
        if (purposes[0].isEmpty()) purposes.removeAt(0)
        if(purposes.size>1) {
            holder.setText(R.id.tvLayout_name, t.subject + purposes[0]+purposes[1])
        } else if(purposes.size>0) {
            holder.setText(R.id.tvLayout_name, t.subject + purposes[0])
        } else {
            holder.setText(R.id.tvLayout_name, t.subject.toString())
        }
        // When area is 都可以, a fixed phrase is shown instead of the area itself.
        if (t.area == "都可以")
            holder.setText(R.id.tvLayout_text, t.cla+" 在自己家或老师家")
        else
            holder.setText(R.id.tvLayout_text, t.cla+" "+t.area)
        holder.setText(R.id.tvLayout_content, t.special+"、"+t.extra)
        holder.setText(R.id.tvLayout_money, "￥"+t.money+"起")
        holder.setText(R.id.tvLayout_time, t.stamp.toString())
    }
}
