/*
 * Immutable value holding four strings: id, title, pic and urlStr.
 */
package com.vellatra.teacher.model

data class Banner(val id: String,
                  val title: String,
                  val pic: String,
                  val urlStr: String)
