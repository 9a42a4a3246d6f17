/*
 * Holds six nullable fields and implements Parcelable so the object can be written to a Parcel and
 * rebuilt from one. writeToParcel and the Parcel constructor must handle the fields in the same
 * order.
 */
package com.vellatra.teacher.model

import android.os.Parcel
import android.os.Parcelable

data class Basic(var name: String?,
                 var title: String?,
                 var sex: String?,
                 var subject: ArrayList<String>?,
                 var grade: ArrayList<String>?,
                 var money: String?) : Parcelable {
    /**
     * Reads three strings, two string lists, then money, the order writeToParcel writes them; any
     * mismatch would shift every later field.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.createStringArrayList(),
            parcel.createStringArrayList(),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(title)
        parcel.writeString(sex)
        // A null list is written with writeStringList and read back as null by
        // createStringArrayList, so nulls survive the round trip.
        parcel.writeStringList(subject)
        parcel.writeStringList(grade)
        parcel.writeString(money)
    }

    override fun describeContents(): Int {
        // Zero says the contents hold no file descriptors.
        return 0
    }

    /**
     * Named CREATOR because Parcelable looks up a creator by that name.
     */
    companion object CREATOR : Parcelable.Creator<Basic> {
        override fun createFromParcel(parcel: Parcel): Basic {
            return Basic(parcel)
        }

        override fun newArray(size: Int): Array<Basic?> {
            return arrayOfNulls(size)
        }
    }
}
