/*
 * Holds a single URL string that Moshi can serialise. It is also made Parcelable by hand, writing
 * and reading just that string.
 */
package com.obnenor.app

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Mask(val url: String) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
    }

    /**
     * Parcelable requires the creator to be named CREATOR; createFromParcel throws if the string
     * read back is null.
     */
    companion object CREATOR : Parcelable.Creator<Mask> {
        override fun createFromParcel(parcel: Parcel): Mask {
            return Mask(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<Mask?> {
            return arrayOfNulls(size)
        }
    }
}
