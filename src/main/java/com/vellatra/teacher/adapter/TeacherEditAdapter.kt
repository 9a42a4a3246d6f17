/*
 * Binds TeacherEditArea items to rows that show the area name. isDelete shows or hides each row's
 * delete icon.
 */
package com.vellatra.teacher.adapter

import android.content.Context

import com.vellatra.teacher.R
import com.vellatra.teacher.model.TeacherEditArea
import com.vellatra.teacher.utils.adapter.CommonAdapter
import com.vellatra.teacher.utils.adapter.ViewHolder

class TeacherEditAdapter(override val mContext: Context, override var mLayoutId: Int, override var mDatas: ArrayList<TeacherEditArea>,var isDelete:Boolean):CommonAdapter<TeacherEditArea>(mContext, mLayoutId, mDatas){
    override fun convert(holder: ViewHolder, t: TeacherEditArea, position: Int) {
        holder.setText(R.id.tvLayout_title,t.area)
        holder.setVisible(R.id.ivSimple_delete,isDelete)
        // Outside delete mode, the title's enabled state follows the item's isSelect. In delete
        // mode it is not set, so a recycled row keeps its last enabled state.
        if (!isDelete){
            holder.setEnabled(R.id.tvLayout_title,t.isSelect)
        }
    }
}
