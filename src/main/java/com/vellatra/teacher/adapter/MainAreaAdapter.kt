/*
 * Puts each String of the list into the tvLayout_title view of its row unchanged; the layout id
 * and list pass straight to CommonAdapter.
 */
package com.vellatra.teacher.adapter

import android.content.Context

import com.vellatra.teacher.R
import com.vellatra.teacher.utils.adapter.CommonAdapter
import com.vellatra.teacher.utils.adapter.ViewHolder

class MainAreaAdapter(override val mContext: Context, override var mLayoutId: Int, override var mDatas: ArrayList<String>) : CommonAdapter<String>(mContext, mLayoutId, mDatas) {

    override fun convert(holder: ViewHolder, t: String, position: Int) {
        holder.setText(R.id.tvLayout_title, t)
    }
}
