/*
 * TeacherDetail wraps one TeacherInfoDetailBean, which holds the teacher's profile fields and two
 * lists of nested beans. Every property is a mutable nullable with a null default, so each class
 * also gets a no-argument constructor.
 */
package com.vellatra.teacher.model

/**
 * The whole TeacherInfoDetail response. Property names are the server's JSON keys, and every
 * value is text; tAge and tCount hold whole numbers.
 */
class TeacherDetail(var teacherInfoDetail: TeacherInfoDetailBean? = null) {

    /**
     * A nested class, not an inner one, so it holds no reference to a TeacherDetail. Either list
     * may be null as well as empty, so readers should check both.
     */
    class TeacherInfoDetailBean(
            var title: String? = null,
            var pic: String? = null,
            var price: String? = null,
            var tAge: String? = null,
            var tCount: String? = null,
            var school: String? = null,
            var tSchool: String? = null,
            var degree: String? = null,
            var major: String? = null,
            var schoolStart: String? = null,
            var schoolEnd: String? = null,
            var subjectStr: String? = null,
            var classStr: String? = null,
            var tArea: String? = null,
            var mark: String? = null,
            var authCard: String? = null,
            var authCert: String? = null,
            var authDegree: String? = null,
            var favState: String? = null,
            var applyState: String? = null,
            var teacherExpInfoList: List<TeacherExpInfoListBean>? = null,
            var teacherCommentInfoList: List<TeacherCommentInfoListBean>? = null
    ) {

        /**
         * One entry of teacherExpInfoList. Like the outer bean, every field is optional text.
         */
        class TeacherExpInfoListBean(
                var subject: String? = null,
                var mark: String? = null,
                var sTime: String? = null,
                var eTime: String? = null,
                var kind: String? = null
        )

        /**
         * One entry of teacherCommentInfoList, with the same all-null defaults.
         */
        class TeacherCommentInfoListBean(
                var grade: String? = null,
                var comment: String? = null,
                var stamp: String? = null,
                var pic: String? = null
        )
    }
}
