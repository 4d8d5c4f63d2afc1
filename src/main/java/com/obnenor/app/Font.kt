/*
 * Represents a font as a font resource id that can be built from a font name, is parcelled as that
 * id, and is listed in a name-to-resource table. FontAdapter also reads this table to turn a Font
 * back into its name. Both the name constructor and that reverse lookup fall back to
 * Roboto-Regular, so a name outside the table comes back as Roboto-Regular after a round trip.
 */
package com.obnenor.app

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Font(val fontId: Int) : Parcelable {
    /**
     * Looks the name up in fonts; an unknown name such as "Arial" falls back to
     * R.font.roboto_regular instead of failing.
     */
    constructor(fontName: String) : this(fonts[fontName] ?: R.font.roboto_regular)

    /**
     * No file descriptors are written, so the contents flags are 0.
     */
    override fun describeContents(): Int = 0

    /**
     * Writes only fontId; createFromParcel must read the same single int.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) =
        with(parcel) {
            writeInt(fontId)
        }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Font> = object : Parcelable.Creator<Font> {
            // Builds directly from the int and skips the name lookup, so any int is accepted.
            override fun createFromParcel(parcel: Parcel) = Font(parcel.readInt())

            // Returns an array of nulls of the requested size for the framework to fill.
            override fun newArray(size: Int) = arrayOfNulls<Font>(size)
        }

        /**
         * Keys are the exact names used in JSON. linkedMapOf keeps this order, so FontAdapter's
         * reverse lookup returns the earliest name when two names share a resource.
         */
        val fonts = linkedMapOf(
            "Anton-Regular" to R.font.anton_regular,
            "Lobster-Regular" to R.font.lobster_regular,
            "MyriadPro-Bold" to R.font.myriadpro_bold,
            "MyriadPro-Regular" to R.font.myriadpro_regular,
            "PFDinTextPro-Bold" to R.font.pfdintextpro_bold,
            "PFDinTextPro-Light" to R.font.pfdintextpro_light,
            "PFDinTextPro-LightItalic" to R.font.pfdintextpro_lightitalic,
            "PFDinTextPro-Medium" to R.font.pfdintextpro_medium,
            "PFDinTextPro-Thin" to R.font.pfdintextpro_thin,
            "PlayfairDisplay-Bold" to R.font.playfairdisplay_bold,
            "PlayfairDisplay-BoldItalic" to R.font.playfairdisplay_bolditalic,
            "PlayfairDisplay-Italic" to R.font.playfairdisplay_italic,
            "PlayfairDisplay-Regular" to R.font.playfairdisplay_regular,
            "Roboto-Black" to R.font.roboto_black,
            "Roboto-BlackItalic" to R.font.roboto_blackitalic,
            "Roboto-Bold" to R.font.roboto_bold,
            "Roboto-BoldItalic" to R.font.roboto_bolditalic,
            "Roboto-Italic" to R.font.roboto_italic,
            "Roboto-Light" to R.font.roboto_light,
            "Roboto-LightItalic" to R.font.roboto_lightitalic,
            "Roboto-Medium" to R.font.roboto_medium,
            "Roboto-MediumItalic" to R.font.roboto_mediumitalic,
            "Roboto-Regular" to R.font.roboto_regular,
            "Roboto-Thin" to R.font.roboto_thin,
            "Roboto-ThinItalic" to R.font.roboto_thinitalic,
            "RobotoCondensed-Bold" to R.font.robotocondensed_bold,
            "RobotoCondensed-BoldItalic" to R.font.robotocondensed_bolditalic,
            "RobotoCondensed-Italic" to R.font.robotocondensed_italic,
            "RobotoCondensed-Light" to R.font.robotocondensed_light,
            "RobotoCondensed-LightItalic" to R.font.robotocondensed_lightitalic,
            "RobotoCondensed-Regular" to R.font.robotocondensed_regular,
            "Teko-Bold" to R.font.teko_bold,
            "Teko-Light" to R.font.teko_light,
            "Teko-Medium" to R.font.teko_medium,
            "Teko-Regular" to R.font.teko_regular,
            "Teko-SemiBold" to R.font.teko_semibold,
            "TitilliumWeb-Black" to R.font.titilliumweb_black,
            "TitilliumWeb-Bold" to R.font.titilliumweb_bold,
            "TitilliumWeb-BoldItalic" to R.font.titilliumweb_bolditalic,
            "TitilliumWeb-ExtraLight" to R.font.titilliumweb_extralight,
            "TitilliumWeb-ExtraLightItalic" to R.font.titilliumweb_extralightitalic,
            "TitilliumWeb-Italic" to R.font.titilliumweb_italic,
            "TitilliumWeb-Light" to R.font.titilliumweb_light,
            "TitilliumWeb-LightItalic" to R.font.titilliumweb_lightitalic,
            "TitilliumWeb-Regular" to R.font.titilliumweb_regular,
            "TitilliumWeb-SemiBold" to R.font.titilliumweb_semibold,
            "TitilliumWeb-SemiBoldItalic" to R.font.titilliumweb_semibolditalic,
            "TR Brisk" to R.font.tr_brisk,
            "TR Candice" to R.font.tr_candice,
            "TR Fujiyama Bold" to R.font.tr_fujiyama_bold,
            "TR McLaughlin Bold" to R.font.tr_mclaughlin_bold,
            "TR Motor" to R.font.tr_motor,
            "TR Nasalization" to R.font.tr_nasalization
        )
    }
}
