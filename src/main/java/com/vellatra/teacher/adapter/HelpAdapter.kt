/*
 * Lists help entries as numbered rows, counting from 1 by row position; for example, position 0
 * shows "1、 " before the title, and a null title throws.
 */
package com.vellatra.teacher.adapter

import android.content.Context
import com.vellatra.teacher.R
import com.vellatra.teacher.model.Help
import com.vellatra.teacher.utils.adapter.CommonAdapter
import com.vellatra.teacher.utils.adapter.ViewHolder

class HelpAdapter(override val mContext: Context, override var mLayoutId: Int, override var mDatas: ArrayList<Help>) :
    CommonAdapter<Help>(mContext, mLayoutId, mDatas) {

    override fun convert(holder: ViewHolder, t: Help, position: Int) {

        holder.setText(R.id.tvLayout_text, (position + 1).toString() + "、 " + t.title!!)

    }

}
