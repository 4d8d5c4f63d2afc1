/*
 * Moshi adapter that reads and writes alignments as lowercase JSON strings; any unrecognised
 * string reads as LEFT instead of failing.
 */
package com.obnenor.app

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class AlignmentAdapter {

    @FromJson
    fun fromJson(alignment: String) = when (alignment) {
        "left" -> Alignment.LEFT
        "right" -> Alignment.RIGHT
        "center" -> Alignment.CENTER
        else -> Alignment.LEFT
    }

    @ToJson
    fun toJson(alignment: Alignment): String {
        return alignment.name.lowercase()
    }
}
