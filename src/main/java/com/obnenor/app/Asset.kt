/*
 * One positioned image asset of a scene, built from JSON by a Moshi-generated adapter and passed
 * between Android components as a Parcelable. The Parcel constructor must read fields in exactly
 * the order and types that writeToParcel writes them, and CREATOR is what rebuilds an instance
 * from a parcel.
 */
package com.obnenor.app

import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Asset(
    val id: String,
    val name: String,
    val url: String,
    val width: Float,
    val height: Float,
    val x: Float,
    val y: Float,
    val alpha: Float,
    val editable: Boolean,
    val movable: Boolean,
    val colored: Boolean,
    val mask: Mask?,
    val effect: Effect?,

    val addButton: PointF = PointF(50f, 50f),
    val closeButton: PointF = PointF(90f, 10f)

) : Parcelable {
    /**
     * Booleans come back as nonzero ints, and each nullable field is preceded by a 1 or 0 presence
     * flag.
     */
    constructor(source: Parcel) :
            this(
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readFloat(),
                source.readFloat(),
                source.readFloat(),
                source.readFloat(),
                source.readFloat(),
                0 != source.readInt(),
                0 != source.readInt(),
                0 != source.readInt(),
                if (0 != source.readInt()) Mask.CREATOR.createFromParcel(source) else null,
                if (0 != source.readInt()) Effect.valueOf(source.readString()!!) else null,
                source.readParcelable<PointF>(Asset::class.java.classLoader)!!,
                source.readParcelable<PointF>(Asset::class.java.classLoader)!!
            )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(id)
        writeString(name)
        writeString(url)
        writeFloat(width)
        writeFloat(height)
        writeFloat(x)
        writeFloat(y)
        writeFloat(alpha)
        writeInt((if (editable) 1 else 0))
        writeInt((if (movable) 1 else 0))
        writeInt((if (colored) 1 else 0))
        // The mask is written inline without its class name, so the reader uses the flag and calls
        // Mask.CREATOR directly.
        if (mask != null) {
            writeInt(1)
            mask.writeToParcel(this, 0)
        } else {
            writeInt(0)
        }
        // Effect travels as its enum name and is restored with valueOf, which throws if the name
        // matches no constant.
        if (effect != null) {
            writeInt(1)
            writeString(effect.name)
        } else {
            writeInt(0)
        }
        // The PointF is written together with its class, so readParcelable can rebuild it using
        // Asset's class loader.
        writeParcelable(addButton, flags)
        writeParcelable(closeButton, flags)
        Unit
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Asset> = object : Parcelable.Creator<Asset> {
            override fun createFromParcel(source: Parcel): Asset = Asset(source)
            override fun newArray(size: Int): Array<Asset?> = arrayOfNulls(size)
        }
    }
}
