/*
 * Holds one record of nullable string properties and passes it between Android components as a
 * Parcelable. writeToParcel flattens the first 27 properties in declaration order. The secondary
 * constructor, reached through CREATOR.createFromParcel, reads them back in that same order.
 * Because a parcel carries no field names, both lists must change together.
 */
package com.vellatra.teacher.model

import android.os.Parcel
import android.os.Parcelable

/**
 * As a data class, equals, hashCode and copy cover all 29 properties. A copy rebuilt from a parcel
 * therefore matches the original only when applyCount and applyState still held their defaults.
 */
data class Demand (
        var area: String?,
        var cla: String?,
        var day1: String?,
        var day2: String?,
        var day3: String?,
        var day4: String?,
        var day5: String?,
        var day6: String?,
        var day7: String?,
        var extra: String?,
        var grade: String?,
        var mark: String?,
        var money: String?,
        var month: String?,
        var otherMark: String?,
        var purpose: String?,
        var sex: String?,
        var special: String?,
        var src: String? = "Android",
        var km: String?,
        var week: String?,

        var qId: String? = "0",
        var pubState: String? = "0",
        var showAddress: String? = "",
        var showTraffic: String? = "",
        var subject: String? = "",
        var stamp: String? = "",
        var applyCount: String? = "",
        var applyState: String? = ""
) : Parcelable {
    // applyCount and applyState are not parcelled and fall back to their defaults
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()) {
    }

    /**
     * Each property is written as a possibly null string. The flags argument is not consulted.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(area)
        parcel.writeString(cla)
        parcel.writeString(day1)
        parcel.writeString(day2)
        parcel.writeString(day3)
        parcel.writeString(day4)
        parcel.writeString(day5)
        parcel.writeString(day6)
        parcel.writeString(day7)
        parcel.writeString(extra)
        parcel.writeString(grade)
        parcel.writeString(mark)
        parcel.writeString(money)
        parcel.writeString(month)
        parcel.writeString(otherMark)
        parcel.writeString(purpose)
        parcel.writeString(sex)
        parcel.writeString(special)
        // src is written as it stands, so a null stored here reads back as null rather than
        // "Android".
        parcel.writeString(src)
        parcel.writeString(km)
        parcel.writeString(week)
        parcel.writeString(qId)
        parcel.writeString(pubState)
        parcel.writeString(showAddress)
        parcel.writeString(showTraffic)
        parcel.writeString(subject)
        parcel.writeString(stamp)
    }

    /**
     * Zero declares that the flattened contents hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives Demand the static CREATOR field that Android looks up to
     * rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<Demand> {
        override fun createFromParcel(parcel: Parcel): Demand {
            return Demand(parcel)
        }

        /**
         * Every slot starts as null.
         */
        override fun newArray(size: Int): Array<Demand?> {
            return arrayOfNulls(size)
        }
    }
}
