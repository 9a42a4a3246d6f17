/*
 * Holds one order as fourteen read-only string fields; equality, copy and toString come from all
 * of them.
 */
package com.vellatra.teacher.model

data class OrderTeacher(
    val id: String,
    val type: String,
    val status: String,
    val price: String,
    val subject: String,
    val grade: String,
    val purpose: String,
    val area: String,
    val sex: String,
    val day: String,
    val special: String,
    val extra: String,
    val money: String,
    val stamp: String
)
