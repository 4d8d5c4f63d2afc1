/*
 * Maps alignment choices to Android gravity values; fromIndex orders indices LEFT, CENTER, RIGHT
 * and falls back to LEFT.
 */
package com.obnenor.app

import android.view.Gravity

enum class Alignment(val gravity: Int) {

    LEFT(Gravity.LEFT),
    RIGHT(Gravity.RIGHT),
    CENTER(Gravity.CENTER);

    companion object {
        fun fromIndex(index: Int) = when (index) {
            0 -> LEFT
            1 -> CENTER
            2 -> RIGHT
            else -> LEFT
        }
    }
}
