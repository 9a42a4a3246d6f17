/*
 * Binds each School2Model to a row: image goes to setImageResource as a resource id, and title
 * goes to tvLayout_title. The layout id and list pass straight to CommonAdapter.
 */
package com.vellatra.teacher.adapter

import android.content.Context

import com.vellatra.teacher.R
import com.vellatra.teacher.model.School2Model
import com.vellatra.teacher.utils.adapter.CommonAdapter
import com.vellatra.teacher.utils.adapter.ViewHolder

class MainOptimizationAdapter(override val mContext: Context, override var mLayoutId: Int, override var mDatas: ArrayList<School2Model>) : CommonAdapter<School2Model>(mContext, mLayoutId, mDatas) {

    override fun convert(holder: ViewHolder, t: School2Model, position: Int) {
        holder.setImageResource(R.id.ivLayout_icon, t.image)
        holder.setText(R.id.tvLayout_title, t.title)
    }
}
