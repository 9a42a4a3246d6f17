/*
 * Binds education entries into rows: the school name on one line, and start and end time, major
 * and education level joined into one content line.
 */
package com.vellatra.teacher.adapter

import android.content.Context

import com.vellatra.teacher.R
import com.vellatra.teacher.model.TeacherEdit
import com.vellatra.teacher.utils.adapter.CommonAdapter
import com.vellatra.teacher.utils.adapter.ViewHolder

class TeacherSchoolAdapter(override val mContext: Context, override var mLayoutId: Int, override var mDatas: ArrayList<TeacherEdit>):CommonAdapter<TeacherEdit>(mContext, mLayoutId, mDatas){

    override fun convert(holder: ViewHolder, t: TeacherEdit, position: Int) {
        holder.setText(R.id.tvLayout_school,t.school!!)
        // Only school is asserted non-null; any of these template fields that is null prints as
        // the text null.
        holder.setText(R.id.tvLayout_content,"${t.start_time}/${t.end_time} ${t.professional} ${t.education}")
    }
}
