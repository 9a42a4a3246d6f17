/*
 * getView looks each id up once and caches it. Every setter goes through find, which casts to the
 * view type the setter needs. The setChecked overloads show how to change state without firing old
 * listeners.
 */
package com.vellatra.teacher.utils.adapter

import android.util.SparseArray
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

/**
 * Finds each child view once and keeps it, so rebinding a recycled row does not search again.
 */
class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Keyed by view id. A missing id stores null, which get treats as absent, so it is searched
     * again each time.
     */
    private val mViews = SparseArray<View>()

    fun getView(viewId: Int): View? {
        var view = mViews.get(viewId)
        if (view == null) {
            view = itemView.findViewById(viewId)
            mViews.put(viewId, view)
        }
        return view
    }

    /**
     * The cast is unchecked. An id naming a view of another type fails with ClassCastException
     * where the caller uses it.
     */
    private fun <V : View> find(viewId: Int): V {
        @Suppress("UNCHECKED_CAST")
        return getView(viewId) as V
    }

    fun setText(viewId: Int, text: String?) {
        find<TextView>(viewId).text = text
    }

    fun setTextColor(viewId: Int, color: Int) {
        find<TextView>(viewId).setTextColor(color)
    }

    /**
     * Background, color and text are set on each bind, so a recycled row keeps none of the
     * previous item's styling.
     */
    fun setTextAndColor(viewId: Int, text: String?, color: Int, backgroundRes: Int) {
        val tv = find<TextView>(viewId)
        tv.text = text
        tv.setTextColor(color)
        tv.setBackgroundResource(backgroundRes)
    }

    fun setTextAndVisible(viewId: Int, text: String?, visible: Boolean) {
        setText(viewId, text)
        setVisible(viewId, visible)
    }

    fun setVisible(viewId: Int, visible: Boolean) {
        // false gives GONE, so the view also gives up its space.
        setVisible(viewId, if (visible) View.VISIBLE else View.GONE)
    }

    fun setVisible(viewId: Int, visibility: Int) {
        find<View>(viewId).visibility = visibility
    }

    fun setImageResource(viewId: Int, resId: Int) {
        find<ImageView>(viewId).setImageResource(resId)
    }

    /**
     * Loads the picture at url into the ImageView.
     */
    fun setImageView(viewId: Int, url: String?) {
        // Glide.with(itemView.context) ties the load to that context's lifecycle.
        Glide.with(itemView.context).load(url).into(find<ImageView>(viewId))
    }

    /**
     * Any listener already attached fires if the checked state changes.
     */
    fun setChecked(viewId: Int, text: String?, checked: Boolean) {
        val button = find<CompoundButton>(viewId)
        button.text = text
        button.isChecked = checked
    }

    /**
     * The listener is attached after the state is set, so binding a recycled row does not report
     * the new item's state to the previous item's listener.
     */
    fun setChecked(viewId: Int, text: String?, checked: Boolean, listener: CompoundButton.OnCheckedChangeListener) {
        val button = find<CompoundButton>(viewId)
        button.setOnCheckedChangeListener(null)
        setChecked(viewId, text, checked)
        button.setOnCheckedChangeListener(listener)
    }

    fun setEnabled(viewId: Int, enabled: Boolean) {
        find<View>(viewId).isEnabled = enabled
    }

    /**
     * Replaces any listener set on that view by an earlier bind.
     */
    fun setOnClickListener(viewId: Int, listener: View.OnClickListener) {
        find<View>(viewId).setOnClickListener(listener)
    }
}
