/*
 * Mutable holder where only name, image1 and image2 must be given; the other six fields default to
 * empty strings.
 */
package com.vellatra.teacher.model

class Certification(var name: String, var image1: String, var image2: String, var image3: String = "",
                    var card: String = "", var school: String = "", var subject: String = ""
                    , var time: String = "", var degree: String = "")
