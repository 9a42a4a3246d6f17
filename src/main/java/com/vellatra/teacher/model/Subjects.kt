/*
 * Pairs an integer image value with a title; equality compares both fields.
 */
package com.vellatra.teacher.model

data class Subjects(
    val image: Int,
    val title: String
)
