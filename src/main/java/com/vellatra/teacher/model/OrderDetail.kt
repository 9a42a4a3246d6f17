/*
 * Holds an order's full set of fields as non-null strings. Values that look numeric, such as price
 * and money, stay as text and are not parsed.
 */
package com.vellatra.teacher.model

data class OrderDetail(
    val id: String,
    val type: String,
    val status: String,
    val price: String,
    val subject: String,
    val purpose: String,
    val grade: String,
    val money: String,
    val day: String,
    val week: String,
    val area: String,
    val showAddress: String,
    val showTraffic: String,
    val sex: String,
    val special: String,
    val extra: String,
    val stamp: String
)
