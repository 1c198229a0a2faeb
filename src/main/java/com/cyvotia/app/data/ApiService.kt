/*
 * Declares the session server's endpoints for Retrofit as suspend functions, so each call runs
 * inside a coroutine and either returns its parsed response or throws. Most reads and writes name
 * the session in a query parameter, while image uploads carry it as a multipart text part. The
 * instructions and the startup message are each read with GET and replaced whole with PUT.
 */
package com.cyvotia.app.data

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * The session server's REST calls. Paths are relative to the server URL.
 */
interface ApiService {

    @GET("api/sessions")
    suspend fun getSessions(): SessionsResponse

    /**
     * When before is left null, Retrofit omits the parameter and the request asks for the newest
     * page; a non-null value asks for messages before it.
     */
    @GET("api/history")
    suspend fun getHistory(
        @Query("session") sessionId: String,
        @Query("limit") limit: Int,
        @Query("before") before: Long? = null
    ): HistoryResponse

    @POST("api/send")
    suspend fun sendMessage(@Body request: SendRequest): SendResponse

    @Multipart
    @POST("api/send-image")
    suspend fun sendImage(
        @Part("session") session: RequestBody,
        @Part("caption") caption: RequestBody,
        @Part image: MultipartBody.Part
    ): SendResponse

    @GET("api/watch")
    suspend fun getWatch(@Query("lines") lines: Int): WatchResponse

    @GET("api/files")
    suspend fun listFiles(@Query("session") session: String, @Query("path") path: String): FilesResponse

    @GET("api/instructions")
    suspend fun getInstructions(@Query("session") session: String): InstructionsResponse

    @PUT("api/instructions")
    suspend fun updateInstructions(
        @Query("session") session: String,
        @Body request: InstructionsUpdateRequest
    ): InstructionsUpdateResponse

    @GET("api/startup-message")
    suspend fun getStartupMessage(@Query("session") session: String): StartupMessageResponse

    @PUT("api/startup-message")
    suspend fun updateStartupMessage(
        @Query("session") session: String,
        @Body request: StartupMessageUpdateRequest
    ): StartupMessageUpdateResponse

    /**
     * A null session leaves the parameter out, so the search covers every session.
     */
    @GET("api/search")
    suspend fun searchMessages(
        @Query("q") query: String,
        @Query("limit") limit: Int,
        @Query("session") session: String? = null
    ): SearchResponse
}
