/*
 * Carries a message's nine nullable string fields as an immutable data class that Android can pass
 * through a Parcel. The parcel constructor and writeToParcel must use the same field order, and
 * CREATOR rebuilds instances from a Parcel.
 */
package com.vellatra.teacher.model

import android.os.Parcel
import android.os.Parcelable

data class MessageModel(val id: String?,
                        val name: String?,
                        val mark: String?,
                        val icon: String?,
                        val pType: String?,
                        val urlStr: String?,
                        val nContent: String?,
                        val stampTime: String?,
                        val stampDate: String?) : Parcelable {

    /**
     * Reads nine strings by position into the primary constructor, so the order must match
     * writeToParcel below. A string that was written as null is read back as null, which the
     * nullable properties accept.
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
        parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(id)
            writeString(name)
            writeString(mark)
            writeString(icon)
            writeString(pType)
            writeString(urlStr)
            writeString(nContent)
            writeString(stampTime)
            writeString(stampDate)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the Android framework finds it when unparceling, and it delegates to the
     * parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<MessageModel> {
        override fun createFromParcel(parcel: Parcel): MessageModel {
            return MessageModel(parcel)
        }

        /**
         * Returns an array of nulls that the caller fills.
         */
        override fun newArray(size: Int): Array<MessageModel?> {
            return arrayOfNulls(size)
        }
    }
}
