/*
 * Defines both sides of the order screen. The presenter loads student or teacher orders, starts
 * payments and checks payment state, and it reports back through the view's data, error, toPay and
 * paySuccessful callbacks.
 */
package com.vellatra.teacher.ui.order

import android.content.Context

import com.vellatra.teacher.base.BasePresenter
import com.vellatra.teacher.base.BaseView
import com.vellatra.teacher.model.OrderStudent
import com.vellatra.teacher.model.OrderTeacher

import java.util.ArrayList

interface OrderContract {
    interface View : BaseView<Presenter> {
        fun setTeacherData(list: ArrayList<OrderTeacher>)
        fun setStudentData(list: ArrayList<OrderStudent>)
        fun error()
        fun error(error: String)
        fun paySuccessful()
        /**
         * orderNO travels with the payment data so the view can later pass it to getPayState.
         */
        fun toPay(orderNO: String, resp: String, sign: String)
    }

    interface Presenter : BasePresenter {
        fun setType(type: String, id: String)
        fun getStudentData()
        fun getTeacherData()
        fun getPayState(orderNO: String)
        fun getPay(context: Context, oId: String, id: String, type: String)
    }
}
