/*
 * Binds each string into one text view and colours only its text: the row at position isSelect
 * gets the accent colour and all others black. The background is never touched, so rows keep
 * whatever drawable their layout gives them.
 */
package com.vellatra.teacher.adapter

import android.content.Context
import android.os.Build

import com.vellatra.teacher.R
import com.vellatra.teacher.utils.adapter.CommonAdapter
import com.vellatra.teacher.utils.adapter.ViewHolder

class TextAdapter(override val mContext: Context, override var mLayoutId: Int, override var mDatas: ArrayList<String>,
                  var isSelect: Int) : CommonAdapter<String>(mContext, mLayoutId, mDatas) {

    override fun convert(holder: ViewHolder, t: String, position: Int) {
        // Text is set before the branch because it is the same whether or not the row is selected.
        holder.setText(R.id.tvLayout_text, t)
        if (isSelect == position) {
            // Below API 23 there is no Context.getColor, so the colour is looked up through
            // resources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.setTextColor(R.id.tvLayout_text, mContext.getColor(R.color.colorAccent))
            } else {
                holder.setTextColor(R.id.tvLayout_text, mContext.resources.getColor(R.color.colorAccent))
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.setTextColor(R.id.tvLayout_text, mContext.getColor(R.color.text_black))
            } else {
                holder.setTextColor(R.id.tvLayout_text, mContext.resources.getColor(R.color.text_black))
            }
        }
    }
}
