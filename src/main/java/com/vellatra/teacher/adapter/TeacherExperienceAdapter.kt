package com.vellatra.teacher.adapter

import android.content.Context

import com.vellatra.teacher.R
import com.vellatra.teacher.model.TeacherEdit
import com.vellatra.teacher.utils.adapter.CommonAdapter
import com.vellatra.teacher.utils.adapter.ViewHolder

class TeacherExperienceAdapter(override val mContext: Context, override var mLayoutId: Int, override var mDatas: ArrayList<TeacherEdit>) :
    CommonAdapter<TeacherEdit>(mContext, mLayoutId, mDatas) {

    override fun convert(holder: ViewHolder, t: TeacherEdit, position: Int) {
        // type, subject and content must be non-null, or binding throws. Only the first subject is
        // shown; an entry saved without one shows none.
        holder.setText(R.id.tvLayout_school,t.type!!)
        holder.setText(R.id.tvLayout_teacher,t.subject!!.firstOrNull() ?: "")
        holder.setText(R.id.tvLayout_time,"${t.start_time}/${t.end_time}")
        holder.setText(R.id.tvLayout_content,t.content!!)
    }
}
