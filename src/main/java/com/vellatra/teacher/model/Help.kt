/*
 * Holds a help entry's id, title, content and stamp as nullable strings, and lets Android pass it
 * between components through a Parcel that writes and reads the four fields in one fixed order.
 */
package com.vellatra.teacher.model

import android.os.Parcel
import android.os.Parcelable

class Help() : Parcelable {

    var id: String? = null

    var title: String? = null

    var nContent: String? = null

    var stamp: String? = null

    /**
     * Reads the strings in the same order that writeToParcel writes them, so changing one order
     * without the other would put values into the wrong fields.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        title = parcel.readString()
        nContent = parcel.readString()
        stamp = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(id)
            writeString(title)
            writeString(nContent)
            writeString(stamp)
        }
    }

    /**
     * Returns 0 because only strings are written and no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Help> {
        override fun createFromParcel(parcel: Parcel): Help {
            return Help(parcel)
        }

        override fun newArray(size: Int): Array<Help?> {
            return arrayOfNulls(size)
        }
    }

}
