/*
 * Moshi converter between effect strings and Effect; unrecognized strings map to NONE.
 */
package com.obnenor.app

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class EffectAdapter {
    @FromJson
    fun fromJson(effect: String): Effect =
        when (effect) {
            "scale_up" -> Effect.SCALE_UP
            else -> Effect.NONE
        }

    /**
     * Lowercasing SCALE_UP gives "scale_up", which fromJson reads back.
     */
    @ToJson
    fun toJson(effect: Effect): String = effect.name.lowercase()
}
