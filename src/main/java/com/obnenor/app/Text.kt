/*
 * Holds one text overlay as an immutable value that can be turned into JSON by a generated Moshi
 * adapter and passed between Android components as a Parcelable. The private parcel constructor
 * and writeToParcel must mirror each other field for field. The companion exposes the CREATOR that
 * Android looks up and a blank default instance.
 */
package com.obnenor.app

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Text(
    val text: String,
    val x: Float,
    val y: Float,
    val font: Font,
    val size: Float,
    @HexColor
    val color: Int,
    val alpha: Float,
    val angle: Float,
    val alignment: Alignment
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them; the nested Font is read in
     * place by its own CREATOR, so its bytes sit between y and size.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readFloat(),
        parcel.readFloat(),
        Font.CREATOR.createFromParcel(parcel),
        parcel.readFloat(),
        parcel.readInt(),
        parcel.readFloat(),
        parcel.readFloat(),
        enumValueOf(parcel.readString()!!)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(text)
        parcel.writeFloat(x)
        parcel.writeFloat(y)
        font.writeToParcel(parcel, 0)
        parcel.writeFloat(size)
        parcel.writeInt(color)
        parcel.writeFloat(alpha)
        parcel.writeFloat(angle)
        // Alignment is written by constant name, not ordinal, and the constructor turns it back
        // with enumValueOf.
        parcel.writeString(alignment.name)
    }

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<Text> {
        override fun createFromParcel(p: Parcel) = Text(p)

        override fun newArray(size: Int) = arrayOfNulls<Text>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Text> = Creator()

        /**
         * Blank text with a preset position and size, white color, alpha 100 and no rotation.
         */
        fun empty() = Text(
            "",
            50F,
            30F,
            Font(R.font.roboto_regular),
            30f,
            Color.WHITE,
            100f,
            0f,
            Alignment.CENTER
        )
    }
}
