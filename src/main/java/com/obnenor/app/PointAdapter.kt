/*
 * Moshi adapter that reads and writes PointF values in the shape of PointJson.
 */
package com.obnenor.app

import android.graphics.PointF
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class PointAdapter {
    @FromJson
    fun fromJson(pointJson: PointJson): PointF {
        return pointJson.toPoint()
    }

    @ToJson
    fun toJson(point: PointF): PointJson {
        return PointJson(point)
    }
}
