/*
 * Holds one user's profile as mapped by Gson from JSON, where "qId" becomes id and "province"
 * becomes area, while type has no annotation and uses its own name as the key.
 */
package com.vellatra.teacher.model

import com.google.gson.annotations.SerializedName

data class UserData(
    @SerializedName("qId")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("sex")
    val gender: String,
    @SerializedName("city")
    val city: String,
    @SerializedName("address")
    val address: String,
    @SerializedName("province")
    val area: String,
    var type: String,
    @SerializedName("pic")
    val pic: String,
    @SerializedName("mobile")
    var mobile: String = ""
)
