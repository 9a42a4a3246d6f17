/*
 * Pairs each View show method with a Presenter method that takes the host FragmentActivity and a
 * ViewGroup for the section's content. setType and setIntent pass in the section type and the
 * launching Intent, save receives the TeacherEditActivity, and the view's close ends the screen.
 */
package com.vellatra.teacher.ui.my.edit

import android.content.Intent
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity

import com.vellatra.teacher.base.BasePresenter
import com.vellatra.teacher.base.BaseView

interface TeacherEditContract {
    interface View : BaseView<Presenter> {
        fun showBasic()
        fun showIntro()
        fun showSchool()
        fun showEx()
        fun showArea()
        fun close()
    }

    interface Presenter : BasePresenter {
        fun showBasic(context: FragmentActivity, nsTeacherEdit: ViewGroup)
        fun showIntro(context: FragmentActivity, nsTeacherEdit: ViewGroup)
        fun showSchool(context: FragmentActivity, nsTeacherEdit: ViewGroup)
        fun showEx(context: FragmentActivity, nsTeacherEdit: ViewGroup)
        fun showArea(context: FragmentActivity, nsTeacherEdit: ViewGroup)
        fun setType(type: Int)
        fun setIntent(intent: Intent)
        fun save(context: TeacherEditActivity)
    }
}
