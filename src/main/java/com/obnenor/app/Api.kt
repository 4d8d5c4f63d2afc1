/*
 * Retrofit endpoints that load all scenes as a list, or one scene by id.
 */
package com.obnenor.app

import retrofit2.http.GET
import retrofit2.http.Path

interface Api {

    @GET("allData")
    suspend fun getScenes(): List<Scene>

    @GET("Data/{id}")
    suspend fun getScene(@Path("id") id: String): Scene
}
