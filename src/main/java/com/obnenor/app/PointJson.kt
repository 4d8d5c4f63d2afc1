package com.obnenor.app

import android.graphics.PointF
import com.squareup.moshi.JsonClass

/**
 * The JSON shape of a PointF, which PointAdapter reads and writes through.
 */
@JsonClass(generateAdapter = true)
data class PointJson(val x: Float, val y: Float) {
    constructor(point: PointF) : this(point.x, point.y)

    fun toPoint() = PointF(x, y)
}
