/*
 * Holds one grade-band label together with the list of grades under it.
 */
package com.vellatra.teacher.model

data class DemandGrade (
        val grade: String,      //年级段
        val grades: ArrayList<String>       //年级列表
)
