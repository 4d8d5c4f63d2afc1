/*
 * Maps @HexColor ints to and from JSON strings for Moshi; unparseable strings read as black, and
 * writing emits eight hex digits with alpha first.
 */
package com.obnenor.app

import android.graphics.Color
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class ColorAdapter {

    @FromJson
    @HexColor
    fun fromJson(color: String): Int {
        return try {
            Color.parseColor(color)
        } catch (e: Exception) {
            Color.BLACK
        }
    }

    @ToJson
    fun toJson(@HexColor color: Int): String {
        return "#%08X".format(color)
    }
}
