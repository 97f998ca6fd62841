package com.privelor.jukebox_new.networking

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * Raw calls on full URLs (from [UrlBuilders]); bodies come back unparsed for [Networking] to read.
 * A null auth header is left out.
 */
interface ApiService {
    @GET
    suspend fun getRaw(
        @Url url: String,
        @Header("Authorization") authHeader: String?,
        @HeaderMap headers: Map<String, String>,
    ): Response<ResponseBody>

    @POST
    suspend fun postJson(
        @Url url: String,
        @Header("Authorization") authHeader: String?,
        @Body body: RequestBody,
    ): Response<ResponseBody>

    @FormUrlEncoded
    @POST
    suspend fun postForm(@Url url: String, @FieldMap form: Map<String, String>): Response<ResponseBody>
}

object NetworkingClient {
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    // Every call passes a full URL, so the base given here only satisfies Retrofit.
    val apiService: ApiService = Retrofit.Builder()
        .baseUrl("${UrlBuilders.base()}/")
        .client(httpClient)
        .build()
        .create(ApiService::class.java)
}
