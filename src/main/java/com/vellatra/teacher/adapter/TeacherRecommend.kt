/*
 * Binds a teacher's comment entries into rows: grade, comment text, timestamp and a picture that
 * setImageView loads from pic.
 */
package com.vellatra.teacher.adapter

import android.content.Context

import com.vellatra.teacher.R
import com.vellatra.teacher.model.TeacherDetail
import com.vellatra.teacher.utils.adapter.CommonAdapter
import com.vellatra.teacher.utils.adapter.ViewHolder

class TeacherRecommend(override val mContext: Context, override var mLayoutId: Int, override var mDatas: ArrayList<TeacherDetail.TeacherInfoDetailBean.TeacherCommentInfoListBean>) :
        CommonAdapter<TeacherDetail.TeacherInfoDetailBean.TeacherCommentInfoListBean>(mContext, mLayoutId, mDatas) {

    override fun convert(holder: ViewHolder, t: TeacherDetail.TeacherInfoDetailBean.TeacherCommentInfoListBean, position: Int) {
        // All four fields are asserted non-null, so an entry missing any of them throws a
        // NullPointerException during binding.
        holder.setText(R.id.tvLayout_cla,t.grade!!)
        holder.setText(R.id.tvLayout_content,t.comment!!)
        holder.setText(R.id.tvLayout_text,t.stamp!!)
        holder.setImageView(R.id.ivLayout_icon,t.pic!!)
    }
}
