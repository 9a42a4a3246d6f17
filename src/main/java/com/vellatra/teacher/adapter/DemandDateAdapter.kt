/*
 * Binds each DemandDate to a row with its week label and three toggles for the before, after and
 * night slots, read from and written back to ch[0], ch[1] and ch[2].
 */
package com.vellatra.teacher.adapter

import android.content.Context
import android.widget.CompoundButton
import com.vellatra.teacher.R
import com.vellatra.teacher.model.DemandDate
import com.vellatra.teacher.utils.adapter.CommonAdapter
import com.vellatra.teacher.utils.adapter.ViewHolder

class DemandDateAdapter(override val mContext: Context, override var mLayoutId: Int, override var mDatas: ArrayList<DemandDate>) :
    CommonAdapter<DemandDate>(mContext, mLayoutId, mDatas) {

    override fun convert(holder: ViewHolder, t: DemandDate, position: Int) {
        holder.setText(R.id.tvLayout_title, t.week)
        // Each listener writes straight into the model's ch array, so the choices survive when
        // rows are rebound and can be read from the same list. ch needs at least three entries.
        holder.setChecked(
            R.id.rbLayout_before, "", t.ch[0],
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    t.ch[0] = isChecked
                }
            }
        )
        holder.setChecked(
            R.id.rbLayout_after, "", t.ch[1],
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    t.ch[1] = isChecked
                }
            }
        )
        holder.setChecked(
            R.id.rbLayout_night, "", t.ch[2],
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    t.ch[2] = isChecked
                }
            }
        )
    }

}
