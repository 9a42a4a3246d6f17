/*
 * Holds an area name with a mutable selection flag that is true unless the caller passes false.
 */
package com.vellatra.teacher.model

data class TeacherEditArea(
    val area: String,
    var isSelect: Boolean = true
)
