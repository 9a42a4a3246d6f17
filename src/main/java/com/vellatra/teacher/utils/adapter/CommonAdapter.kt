/*
 * CommonAdapter inflates and binds rows. MultiItemTypeAdapter keeps the item list and the clicks.
 */
package com.vellatra.teacher.utils.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

/**
 * One row layout, mLayoutId, for every item; subclasses fill each row in convert.
 */
abstract class CommonAdapter<T>(open val mContext: Context, open var mLayoutId: Int, open var mDatas: ArrayList<T>) :
        MultiItemTypeAdapter<T>(mDatas) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself.
        val holder = ViewHolder(LayoutInflater.from(mContext).inflate(mLayoutId, parent, false))
        // Clicks are wired once per holder, not on each bind.
        setListener(holder)
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // datas is the parent's list, which follows setmDatas. mDatas keeps only the constructor's
        // list.
        convert(holder, datas[position], position)
    }

    abstract fun convert(holder: ViewHolder, t: T, position: Int)
}
