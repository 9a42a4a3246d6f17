/*
 * Defines the contract between the demand screen's presenter and its view. The presenter offers
 * eight steps, toView1 to toView8, and a submit dialog. The view offers setViewVisible methods
 * numbered one to eight, some of which take lists of subjects with flags, grades or dates to
 * display. It also offers close and a default visibility state.
 */
package com.vellatra.teacher.ui.demand

import android.content.Context
import android.view.ViewGroup

import com.vellatra.teacher.base.BasePresenter
import com.vellatra.teacher.base.BaseView
import com.vellatra.teacher.model.Demand
import com.vellatra.teacher.model.DemandDate
import com.vellatra.teacher.model.DemandGrade

import java.util.ArrayList

interface DemandContract {
    interface Presenter : BasePresenter {
        fun toView1()

        fun toView2()

        fun toView3()

        fun toView4()

        fun toView5()

        fun toView6()

        fun toView7()

        fun toView8()

        /**
         * Takes a context and a root ViewGroup to build the dialog, along with the Demand being
         * submitted and an id string.
         */
        fun showSubmitDialog(context: Context, root: ViewGroup, data: Demand, id: String)
    }

    interface View : BaseView<Presenter> {
        fun setViewVisible1(subjects: ArrayList<String>, checks: ArrayList<Boolean>)
        fun setViewVisible2(data: ArrayList<DemandGrade>)
        fun setViewVisible3()
        fun setViewVisible4(data: ArrayList<DemandDate>)
        fun setViewVisible5()
        fun setViewVisible6()
        fun setViewVisible7()
        fun setViewVisible8()
        fun close()
        fun defaultViewVisible()
    }
}
