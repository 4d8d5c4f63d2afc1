package com.obnenor.app

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Todo(
    val title: String
)
