/*
 * Mutable record of nine nullable fields that passes between Android components as a Parcelable.
 * writeToParcel writes eight strings and then a string list. The Parcel constructor, reached
 * through CREATOR, reads them back in that same order.
 */
package com.vellatra.teacher.model

import android.os.Parcel
import android.os.Parcelable

data class TeacherEdit(
    var school: String? = "",
    var education: String?,
    var professional: String?,
    var start_time: String?,
    var end_time: String?,
    var content: String? = "",
    var type: String? = "",
    var id: String? = "0",
    var subject: ArrayList<String>? = arrayListOf()
) : Parcelable {
    /**
     * Reads must follow writeToParcel's order exactly, because reordering either side shifts
     * values into the wrong fields.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.createStringArrayList()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(school)
        parcel.writeString(education)
        parcel.writeString(professional)
        parcel.writeString(start_time)
        parcel.writeString(end_time)
        parcel.writeString(content)
        parcel.writeString(type)
        parcel.writeString(id)
        // The list is written last, so the constructor's createStringArrayList call must also come
        // last.
        parcel.writeStringList(subject)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TeacherEdit> {
        override fun createFromParcel(parcel: Parcel): TeacherEdit {
            return TeacherEdit(parcel)
        }

        override fun newArray(size: Int): Array<TeacherEdit?> {
            return arrayOfNulls(size)
        }
    }
}
