/*
 * Holds one teacher's profile as Gson maps it from JSON and carries it between Android components
 * as a Parcelable. The annotations map server keys such as "title", "tId" and "authCard" onto the
 * properties, while num, graduate, address and experience use their own names as keys.
 * writeToParcel and the Parcel constructor must list the fields in the same order, because a
 * Parcel holds no field names.
 */
package com.vellatra.teacher.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class TeacherModel(
    @SerializedName("pic")
    var avatar: String?,
    @SerializedName("title")
    var name: String?,
    @SerializedName("degree")
    var label: String?,
    @SerializedName("tAge")
    var school_age: Int,
    @SerializedName("school")
    var zhi: String?,
    var num: Int,
    @SerializedName("price")
    var money: Int,
    @SerializedName("mark")
    var introduction: String?,
    var graduate: ArrayList<TeacherEdit>?,
    var address: ArrayList<String>?,
    var experience: ArrayList<TeacherEdit>?,
    @SerializedName("authCard")
    var real_name:String?="0",
    @SerializedName("authCert")
    var qualification:String?="0",
    @SerializedName("authDegree")
    var degree:String?="0",
    @SerializedName("tId")
    var id:String?=""
):Parcelable{
    /**
     * Reads back in exactly the order writeToParcel writes, so a swapped or added field would
     * misalign every later value; the two TeacherEdit lists are rebuilt through
     * TeacherEdit.CREATOR.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString(),
            parcel.createTypedArrayList(TeacherEdit.CREATOR),
            parcel.createStringArrayList(),
            parcel.createTypedArrayList(TeacherEdit.CREATOR),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()) {
    }

    /**
     * Writes all fifteen properties in declaration order; a null list is written as a null marker
     * that createTypedArrayList or createStringArrayList reads back as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(avatar)
        parcel.writeString(name)
        parcel.writeString(label)
        parcel.writeInt(school_age)
        parcel.writeString(zhi)
        parcel.writeInt(num)
        parcel.writeInt(money)
        parcel.writeString(introduction)
        parcel.writeTypedList(graduate)
        parcel.writeStringList(address)
        parcel.writeTypedList(experience)
        parcel.writeString(real_name)
        parcel.writeString(qualification)
        parcel.writeString(degree)
        parcel.writeString(id)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion must be named CREATOR, because Android looks up that static field to rebuild
     * TeacherModel objects and arrays from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<TeacherModel> {
        override fun createFromParcel(parcel: Parcel): TeacherModel {
            return TeacherModel(parcel)
        }

        override fun newArray(size: Int): Array<TeacherModel?> {
            return arrayOfNulls(size)
        }
    }
}
