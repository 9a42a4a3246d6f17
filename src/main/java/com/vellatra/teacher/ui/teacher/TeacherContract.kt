/*
 * Defines the teacher screen's view and presenter pair: the presenter takes teacher and user ids
 * and runs the requests, and the view receives the parsed detail or a message string.
 */
package com.vellatra.teacher.ui.teacher

import com.vellatra.teacher.base.BasePresenter
import com.vellatra.teacher.base.BaseView
import com.vellatra.teacher.model.TeacherDetail

interface TeacherContract
{
    interface View:BaseView<Presenter>
    {
        fun setDataView(detail: TeacherDetail)

        fun toApplySuccessful()

        /**
         * Receives both the success and the failure outcome of a cancel; the presenter passes
         * different text for each.
         */
        fun toApplyCancel(message:String)

        fun toApplyError(error:String)

        fun error(error:String)

    }

    interface Presenter:BasePresenter
    {
        fun getTeacherDetail(tId: String,uId:String)

        fun addTeacherCollect(tId: String,uId:String, type:String)

        fun removeTeacherCollect(tId: String,uId:String, type:String)

        fun applyTeacher(tId: String,id:String, type:String)

        fun cancelTeacher(tId: String,id:String, type:String)
    }
}
