/*
 * Pairs an integer image value with a title string; both are read-only.
 */
package com.vellatra.teacher.model

data class School2Model(
    val image: Int,
    val title: String
)
