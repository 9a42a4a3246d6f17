/*
 * Declares the view and presenter interfaces for editing user details: the presenter opens the
 * edit dialogs and sends updates, and the view shows each field and closes the screen.
 */
package com.vellatra.teacher.ui.my.intro

import android.app.Activity
import android.view.ViewGroup

import com.vellatra.teacher.base.BasePresenter
import com.vellatra.teacher.base.BaseView
import com.vellatra.teacher.model.UserData

interface DataContract {
    interface View : BaseView<Presenter> {
        fun close()
        fun toInitView(data: UserData)
        fun setName(name: String)
        fun setSex(sex: String)
        fun setPhone(phone: String)
        fun setWe(we: String)
        fun setAddress(city: String, address: String, area: String)
        fun toContext(): Activity
    }
    interface Presenter : BasePresenter {
        fun showNameDialog(context: DataActivity, viewGroup: ViewGroup, text: String)
        fun showSexDialog(context: DataActivity, viewGroup: ViewGroup)
        fun showAddressDialog(context: DataActivity, viewGroup: ViewGroup)
        /**
         * The update takes every editable field in one call, so each request carries the whole set
         * of values, not only the one that changed.
         */
        fun toHttpUpdate(name: String, sex: String,  id: String, type: String, image: String, city: String, address: String, area: String)
    }
}
