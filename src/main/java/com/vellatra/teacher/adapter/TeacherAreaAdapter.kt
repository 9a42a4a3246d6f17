/*
 * Binds a list of area strings into rows, setting each row's title to the string at that position.
 */
package com.vellatra.teacher.adapter

import android.content.Context

import com.vellatra.teacher.R
import com.vellatra.teacher.utils.adapter.CommonAdapter
import com.vellatra.teacher.utils.adapter.ViewHolder

class TeacherAreaAdapter(override val mContext: Context, override var mLayoutId: Int, override var mDatas: ArrayList<String>,val isAdd:Boolean)
:CommonAdapter<String>(mContext, mLayoutId, mDatas){
    override fun convert(holder: ViewHolder, t: String, position: Int) {
        holder.setText(R.id.tvLayout_title,t)
    }
}
