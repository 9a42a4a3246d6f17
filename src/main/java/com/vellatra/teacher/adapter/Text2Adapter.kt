/*
 * Binds each string of the list into one text view, giving the row whose position equals isSelect
 * the accent text colour with the shape_theme background and every other row black text with the
 * shape_gray3 background. CommonAdapter hands convert the holder, item and position, and isSelect
 * is read on each call, so a new value shows on rows as they are next bound.
 */
package com.vellatra.teacher.adapter

import android.content.Context
import android.os.Build

import com.vellatra.teacher.R
import com.vellatra.teacher.utils.adapter.CommonAdapter
import com.vellatra.teacher.utils.adapter.ViewHolder

class Text2Adapter(override val mContext: Context, override var mLayoutId: Int, override var mDatas: ArrayList<String>,
                   var isSelect: Int) : CommonAdapter<String>(mContext, mLayoutId, mDatas) {

    override fun convert(holder: ViewHolder, t: String, position: Int) {
        // At most one row matches, and an isSelect that is no valid position, such as -1, leaves
        // every row unselected.
        if (isSelect == position) {
            // Context.getColor exists from API 23 (M) on, so older releases read the colour
            // through resources instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.setTextAndColor(R.id.tvLayout_text, t, mContext.getColor(R.color.colorAccent), R.drawable.shape_theme)
            } else {
                holder.setTextAndColor(R.id.tvLayout_text, t, mContext.resources.getColor(R.color.colorAccent), R.drawable.shape_theme)
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.setTextAndColor(R.id.tvLayout_text, t, mContext.getColor(R.color.text_black), R.drawable.shape_gray3)
            } else {
                holder.setTextAndColor(R.id.tvLayout_text, t, mContext.resources.getColor(R.color.text_black), R.drawable.shape_gray3)
            }
        }
    }
}
