/*
 * Effect choices; EffectAdapter maps JSON strings onto these constants.
 */
package com.obnenor.app

enum class Effect {
    SCALE_UP,
    NONE
}
