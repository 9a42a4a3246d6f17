/*
 * Shows each subject string with its image and a checkbox labelled with that subject, checked from
 * mChecks at the same position; mChecks must be at least as long as the list.
 */
package com.vellatra.teacher.adapter

import android.content.Context
import com.vellatra.teacher.R
import com.vellatra.teacher.getSubjectImage
import com.vellatra.teacher.utils.adapter.CommonAdapter
import com.vellatra.teacher.utils.adapter.ViewHolder

class DemandSubjectAdapter(override val mContext: Context, override var mLayoutId: Int, override var mDatas: ArrayList<String>, var mChecks: ArrayList<Boolean>) :
    CommonAdapter<String>(mContext, mLayoutId, mDatas) {

    override fun convert(holder: ViewHolder, t: String, position: Int) {
        holder.setImageResource(R.id.ivLayout_icon, getSubjectImage(t))
        holder.setChecked(R.id.cbLayout, t, mChecks[position])
        // The checkbox is disabled, so it only displays the state and cannot be toggled here.
        holder.setEnabled(R.id.cbLayout, false)
    }

}
