/*
 * Retrofit endpoints for login, the current user and the dashboard; call them from coroutines.
 */
package com.drataro.tv.data

import com.google.gson.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface Api {
    @POST("auth/login")
    suspend fun login(@Body body: Map<String, @JvmSuppressWildcards Any>): LoginResp

    @GET("auth/me")
    suspend fun me(): UserInfo

    /**
     * Returns untyped JSON, not the Dashboard class.
     */
    @GET("tv/dashboard")
    suspend fun dashboard(): JsonObject
}
