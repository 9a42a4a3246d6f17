/*
 * Binds one TeacherModel to a list row: name, starting price, introduction or a placeholder, a
 * label line, the avatar and three badge icons. The context, layout id and list pass straight to
 * CommonAdapter.
 */
package com.vellatra.teacher.adapter

import android.content.Context

import com.vellatra.teacher.R
import com.vellatra.teacher.model.TeacherModel
import com.vellatra.teacher.utils.adapter.CommonAdapter
import com.vellatra.teacher.utils.adapter.ViewHolder

class MainAdapter(override val mContext: Context, override var mLayoutId: Int, override var mDatas: ArrayList<TeacherModel>) :
    CommonAdapter<TeacherModel>(mContext, mLayoutId, mDatas) {

    override fun convert(holder: ViewHolder, t: TeacherModel, position: Int) {
        // name and avatar must be non-null, or the !! throws.
        holder.setText(R.id.tvLayout_name, t.name!!)

        // The price reads as ￥, then money, then 起, so money 80 gives ￥80起.
        holder.setText(R.id.tvLayout_money, "￥"+t.money+"起")

        if(t.introduction.isNullOrEmpty())
            holder.setText(R.id.tvLayout_content, "暂无简介")
        else
            holder.setText(R.id.tvLayout_content, t.introduction!!)

        holder.setText(R.id.tvLayout_text, t.label+"  "+t.zhi)
        // Each badge shows only when its flag is exactly the string "1"; null or any other value
        // hides it.
        holder.setVisible(R.id.ivLayout_smrz,t.real_name=="1")
        holder.setVisible(R.id.ivLayout_zgrz,t.qualification=="1")
        holder.setVisible(R.id.ivLayout_xlrz,t.degree=="1")
        holder.setImageView(R.id.ivLayout_icon, t.avatar!!)
    }
}
