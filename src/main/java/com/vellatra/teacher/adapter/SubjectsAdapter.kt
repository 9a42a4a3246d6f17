/*
 * Binds subject names to rows with a subject icon and a title. The title is colored colorAccent
 * when the row's position equals isSelect and text_black otherwise. A value that matches no
 * position, such as -1, leaves every title black.
 */
package com.vellatra.teacher.adapter

import android.content.Context
import android.os.Build

import com.vellatra.teacher.R
import com.vellatra.teacher.getSubjectImage
import com.vellatra.teacher.utils.adapter.CommonAdapter
import com.vellatra.teacher.utils.adapter.ViewHolder

class SubjectsAdapter(override val mContext: Context, override var mLayoutId: Int, override var mDatas: ArrayList<String>, var isSelect: Int) : CommonAdapter<String>(mContext, mLayoutId, mDatas) {

    override fun convert(holder: ViewHolder, t: String, position: Int) {
        holder.setImageResource(R.id.ivLayout_icon, getSubjectImage(t))
        holder.setText(R.id.tvLayout_title, t)
        if (isSelect == position) {
            // From API 23, Context.getColor is used; older devices use the deprecated
            // Resources.getColor, which takes no theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                holder.setTextColor(R.id.tvLayout_title, mContext.getColor(R.color.colorAccent))
            else
                holder.setTextColor(R.id.tvLayout_title, mContext.resources.getColor(R.color.colorAccent))

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                holder.setTextColor(R.id.tvLayout_title, mContext.getColor(R.color.text_black))
            else
                holder.setTextColor(R.id.tvLayout_title, mContext.resources.getColor(R.color.text_black))
        }
    }
}
