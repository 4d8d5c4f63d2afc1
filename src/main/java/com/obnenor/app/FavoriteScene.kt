/*
 * Favorite scene identified by id; createDate is set at creation and is outside equals and copy.
 */
package com.obnenor.app

import com.squareup.moshi.JsonClass

import java.util.Date

@JsonClass(generateAdapter = true)
data class FavoriteScene(
    val id: String
) {
    val createDate: Date = Date()
}
