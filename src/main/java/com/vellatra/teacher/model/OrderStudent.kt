/*
 * Holds one order record as a flat, immutable value; every property is a non-null String, so
 * money, price, stamp and counts stay text for readers to parse.
 */
package com.vellatra.teacher.model

/**
 * As a data class, equals, hashCode and copy cover every property, so records with identical text
 * in all fields compare equal.
 */
data class OrderStudent(
    val id: String,
    /**订单类型*/
    val type:String,
    /**状态*/
    val status: String,
    val qId: String,
    val subject: String,
    val cla: String,
    val purpose: String,
    val area: String,
    val sex: String,
    /**特殊要求*/
    val special: String,
    val extra: String,
    val money: String,
    val stamp: String,
    /**申请老师Id*/
    val tId:String,
    val pic: String,
    val tSex: String,
    val tTitle: String,
    /**订单名*/
    val title: String,
    val subjectStr: String,
    val classStr: String,
    val price: String,
    val school: String,
    val degree: String,
    val mark: String,
    val authCard: String,
    val authCert: String,
    val authDegree: String,
    val tAge: String,
    val tSchool: String,
    val tCount: String
)
