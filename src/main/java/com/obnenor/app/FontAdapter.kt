/*
 * Moshi converter that writes a Font as its name; resource ids missing from the table serialize as
 * "Roboto-Regular".
 */
package com.obnenor.app

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class FontAdapter {
    @FromJson
    fun fromJson(fontName: String): Font = Font(fontName)

    @ToJson
    fun toJson(font: Font): String =
        Font.fonts.entries.firstOrNull { it.value == font.fontId }?.key ?: "Roboto-Regular"
}
