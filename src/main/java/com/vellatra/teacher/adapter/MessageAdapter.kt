/*
 * Binds a MessageModel to a row with title, mark, date and time. name, mark, stampDate and
 * stampTime must be non-null, or the !! throws.
 */
package com.vellatra.teacher.adapter

import android.content.Context

import com.vellatra.teacher.R
import com.vellatra.teacher.model.MessageModel
import com.vellatra.teacher.utils.adapter.CommonAdapter
import com.vellatra.teacher.utils.adapter.ViewHolder

class MessageAdapter(override val mContext: Context, override var mLayoutId: Int, override var mDatas: ArrayList<MessageModel>) : CommonAdapter<MessageModel>(mContext, mLayoutId, mDatas) {

    override fun convert(holder: ViewHolder, t: MessageModel, position: Int) {
        holder.setText(R.id.tvLayout_title, t.name!!)
        holder.setText(R.id.tvLayout_content, t.mark!!)
        holder.setText(R.id.tvLayout_date, t.stampDate!!)
        holder.setText(R.id.tvLayout_time, t.stampTime!!)
        // The icon view is shown and loaded only for a non-empty icon; otherwise it is hidden and
        // setImageView is not called.
        if (!t.icon.isNullOrEmpty()) {
            holder.setVisible(R.id.ivLayout_icon, true)
            holder.setImageView(R.id.ivLayout_icon, t.icon)
        } else
            holder.setVisible(R.id.ivLayout_icon, false)
    }
}
