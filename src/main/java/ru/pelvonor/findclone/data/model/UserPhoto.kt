/*
 * Photo entry with a size and x, y position that can travel as Java Serializable or as an Android
 * Parcelable. The parcel constructor must read fields in exactly the order writeToParcel writes
 * them.
 */
package ru.pelvonor.findclone.data.model

import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable

data class UserPhoto(
    val photoid: Int?,
    val size: Int,
    val url: String,
    val userid: Int?,
    val x: Int,
    val y: Int
) : Serializable, Parcelable {
    /**
     * Nullable ids come through readValue and are cast back to Int, while url is asserted
     * non-null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readInt(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeValue keeps a null id intact, which writeInt could not do.
        parcel.writeValue(photoid)
        parcel.writeInt(size)
        parcel.writeString(url)
        parcel.writeValue(userid)
        parcel.writeInt(x)
        parcel.writeInt(y)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserPhoto> {
        override fun createFromParcel(parcel: Parcel): UserPhoto {
            return UserPhoto(parcel)
        }

        override fun newArray(size: Int): Array<UserPhoto?> {
            return arrayOfNulls(size)
        }
    }
}
