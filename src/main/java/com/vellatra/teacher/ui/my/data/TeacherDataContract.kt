/*
 * Declares the contract between the teacher data screen's view and its presenter. The view takes
 * an image path and one full data set to render: a Basic record, intro text, school and experience
 * entries, area names, and a picture string that defaults to empty. The presenter offers loading,
 * per-section calls carrying one section's data, and deletion by id.
 */
package com.vellatra.teacher.ui.my.data

import androidx.fragment.app.Fragment

import com.vellatra.teacher.base.BasePresenter
import com.vellatra.teacher.base.BaseView
import com.vellatra.teacher.model.Basic
import com.vellatra.teacher.model.TeacherEdit

import java.util.ArrayList

interface TeacherDataContract {
    interface View : BaseView<Presenter> {
        fun setImagePath(path: String)
        fun toAllDataView(
            teacherBasic: Basic,
            teacherIntro: String,
            teacherSchool: ArrayList<TeacherEdit>,
            teacherEx: ArrayList<TeacherEdit>,
            teacherArea: ArrayList<String>,
            teacherPic: String = ""
        )

        fun getFragment(): Fragment
    }

    interface Presenter : BasePresenter {
        fun getAllData()
        fun toTeacherBasic(teacherBasic: Basic, teacherPic: String)
        fun toTeacherIntro(teacherIntro: String)
        fun toTeacherSchool(teacherSchool: TeacherEdit)
        fun toTeacherEx(teacherEx: TeacherEdit)
        fun toTeacherArea(teacherArea: ArrayList<String>)
        fun delete(id: String)
    }
}
