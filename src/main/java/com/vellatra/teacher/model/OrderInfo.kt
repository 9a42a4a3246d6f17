/*
 * Holds an order's summary and contact fields as non-null strings.
 */
package com.vellatra.teacher.model

data class OrderInfo(
    val id: String,
    val type: String,
    val subject: String,
    val purpose: String,
    val name: String,
    val mobile: String,
    val address: String,
    val stamp: String
)
