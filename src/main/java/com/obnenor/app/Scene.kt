/*
 * Holds one scene's id, preview string, assets and texts, and derives a product id from the id. It
 * flattens itself into a Parcel, and CREATOR rebuilds it by reading the same fields back in the
 * same order.
 */
package com.obnenor.app

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Scene(
    val id: String,
    val preview: String,
    val assets: List<Asset> = emptyList(),
    val texts: List<Text> = emptyList()
) : Parcelable {
    /**
     * For id "abc" this is "com.obnenor.app.template.abc".
     */
    val skuId: String = "$SKU_PREFIX$id"

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(preview)
        // Each list is written as its size followed by its items, so the reader knows how many
        // items to read back; this order must match createFromParcel.
        parcel.writeInt(assets.size)
        assets.forEach { it.writeToParcel(parcel, 0) }
        parcel.writeInt(texts.size)
        texts.forEach { it.writeToParcel(parcel, 0) }
    }

    companion object {
        private const val SKU_PREFIX = "com.obnenor.app.template."

        @JvmField
        val CREATOR: Parcelable.Creator<Scene> = object : Parcelable.Creator<Scene> {
            override fun createFromParcel(parcel: Parcel): Scene {
                val id = parcel.readString()!!
                val preview = parcel.readString()!!
                val assetCount = parcel.readInt()
                val assets = (0 until assetCount).map { Asset.CREATOR.createFromParcel(parcel) }
                val textCount = parcel.readInt()
                val texts = (0 until textCount).map { Text.CREATOR.createFromParcel(parcel) }
                return Scene(id, preview, assets, texts)
            }

            override fun newArray(size: Int): Array<Scene?> {
                return arrayOfNulls(size)
            }
        }

        fun idFromSku(sku: String): String {
            // Strings without the prefix come back unchanged, so idFromSku(skuId) returns id.
            return sku.removePrefix(SKU_PREFIX)
        }
    }
}
