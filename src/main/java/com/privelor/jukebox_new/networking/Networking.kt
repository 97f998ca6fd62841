/*
 * Wraps a Retrofit service so callers can hit JSON, text and form endpoints, attaching a Firebase
 * ID token as a Bearer header when a user is signed in. The convenience wrappers at the bottom
 * build URLs with UrlBuilders and call postAPI, getAPI, postAPIXML or postAPIStreamUrl. Those send
 * through the shared api service and, for JSON, pass the response to handleJsonResponse for status
 * checking and Gson parsing. A non-success status is logged through FirebaseTracker and then
 * raised as an IOException. postAPI retries once with a force-refreshed token when the server
 * answers 401.
 */
package com.privelor.jukebox_new.networking

import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.privelor.jukebox_new.FirebaseTracker
import com.privelor.jukebox_new.networking.models.GenreItem
import com.privelor.jukebox_new.networking.models.HomeResponse
import com.privelor.jukebox_new.networking.models.HomeStationDto
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Response

object Networking {

    private val api = NetworkingClient.apiService
    private val gson = Gson()

    /**
     * Bridges Firebase's callback-based token Task into a coroutine. With no signed-in user it
     * returns null at once. A token failure resumes with the exception, so the caller's await
     * throws it.
     */
    private suspend fun getIdToken(forceRefresh: Boolean): String? =
        suspendCancellableCoroutine { cont ->
            val user = FirebaseAuth.getInstance().currentUser
            if (user == null) {
                cont.resume(null)
            } else {
                user.getIdToken(forceRefresh)
                    .addOnSuccessListener { res ->
                        cont.resume(res.token)
                    }
                    .addOnFailureListener { ex ->
                        cont.resumeWithException(ex)
                    }
            }
        }
    /**
     * Authorization is added only for a non-blank token. Content-Type is always JSON, even when
     * getAPI uses these headers for a GET.
     */
    private fun commonHeaders(accessToken: String?): Map<String, String> {
        val headers = mutableMapOf(
            "Accept" to "application/json",
            "Content-Type" to "application/json"
        )
        if (!accessToken.isNullOrBlank()) {
            headers["Authorization"] = "Bearer $accessToken"
        }
        headers["platform"] = "android"
        headers["BundleId"] = "com.privelor.jukebox_new"
        return headers
    }

    suspend fun getAPI(authToken: String?, url: String): JsonElement {
        val headers = commonHeaders(authToken)
        // Builds the same Bearer string as commonHeaders and passes it to the service separately
        // from the header map.
        val authHeader = authToken?.takeIf { it.isNotBlank() }?.let { "Bearer $it" }
        // This call is outside the try, so a transport exception here propagates without the
        // get_api_failed log.
        val resp = api.getRaw(url, authHeader, headers)
        try {
            return handleJsonResponse(resp, url)
        } catch (ex: Exception) {
            FirebaseTracker.logException("get_api_failed", ex, mapOf("endpoint" to url))
            throw ex
        }
    }

    suspend fun postAPI(
        forceRefreshFromBeginning: Boolean,
        url: String,
        data: Any?
    ): JsonElement {
        // Read once so that the token fetch and the later retry decision both use the same user
        // snapshot.
        val currentUser = FirebaseAuth.getInstance().currentUser
        // If logged out, don’t even attempt to fetch a token
        val initialToken: String? = if (currentUser == null) null else getIdToken(forceRefreshFromBeginning)

        // A null payload is sent as an empty JSON object rather than an empty body.
        val json = gson.toJson(data ?: emptyMap<String, Any>())
        val body: RequestBody = json.toRequestBody("application/json; charset=utf-8".toMediaType())

        val resp = postJsonWithOptionalAuth(url, initialToken, body)

        // If unauthorized and we *do* have a user, try once with a forced-refresh token
        // (unless the first token was already force-refreshed)
        if (resp.code() == 401 && currentUser != null && !forceRefreshFromBeginning) {
            // The retry is only reached when forceRefreshFromBeginning was false. Example: with a
            // signed-in user and a first answer of 401, one more request goes out with a
            // forced-refresh token, and its result is parsed directly without the post_api_failed
            // log.
            val refreshed = getIdToken(true)
            val retry = postJsonWithOptionalAuth(url, refreshed, body)
            return handleJsonResponse(retry, url)
        }

        try {
            return handleJsonResponse(resp, url)
        } catch (ex: Exception) {
            FirebaseTracker.logException("post_api_failed", ex, mapOf("endpoint" to url))
            throw ex
        }
    }

    private suspend fun postJsonWithOptionalAuth(
        url: String,
        token: String?,
        body: RequestBody
    ): Response<ResponseBody> {
        val authHeader = token?.takeIf { it.isNotBlank() }?.let { "Bearer $it" }
        return api.postJson(url, authHeader, body)
    }




    /**
     * Sends no auth header. It returns the raw body text, or an empty string when the body is
     * null, instead of parsing JSON.
     */
    suspend fun postAPIXML(url: String, data: Any?): String {
        val json = gson.toJson(data ?: emptyMap<String, Any>())
        val request = json.toRequestBody("application/json; charset=utf-8".toMediaType())
        val response = api.postJson(url,null,  request)
        return if (response.isSuccessful) {
            response.body()?.string().orEmpty()
        } else {
            FirebaseTracker.logApiFailure(url, response.code(), response.message())
            throw IOException("HTTP ${response.code()} ${response.message()}")
        }
    }

    suspend fun postAPIStreamUrl(stationId: String): String {
        val url = UrlBuilders.rebase("https://directory.shoutcast.com/Player/GetStreamUrl")
        val form = mapOf("station" to stationId)
        // Posts the station id as a form field named station to the rebased URL.
        val response = api.postForm(url, form)
        return if (response.isSuccessful) {
            response.body()?.string().orEmpty()
        } else {
            FirebaseTracker.logApiFailure(url, response.code(), response.message())
            throw IOException("HTTP ${response.code()} ${response.message()}")
        }
    }

    private fun handleJsonResponse(resp: Response<ResponseBody>, endpoint: String): JsonElement {
        if (!resp.isSuccessful) {
            FirebaseTracker.logApiFailure(endpoint, resp.code(), resp.message())
            throw IOException("HTTP ${resp.code()} ${resp.message()}")
        }
        // The order of checks is status first, then a null body, then parsing. string() consumes
        // the body, so it is read only here.
        val body = resp.body() ?: throw IOException("Empty response")
        val bodyStr = body.string()
        return runCatching { gson.fromJson(bodyStr, JsonElement::class.java) }
            .getOrElse { e ->
                FirebaseTracker.logException("api_parse_failed", e, mapOf("endpoint" to endpoint))
                throw e
            }
    }

    // ===== Convenience wrappers =====

    suspend fun homeAPI(useCache: Boolean = false): HomeResponse {
        val body = if (useCache) mapOf("useCache" to true) else null
        val el = postAPI(false, UrlBuilders.home(), body)
        // A JSON null parses to null with Gson, so an empty HomeResponse is returned instead.
        return gson.fromJson(el, HomeResponse::class.java) ?: HomeResponse()
    }

    suspend fun genrePrimaryAPI(useCache: Boolean = false): JsonElement {
        val body = if (useCache) mapOf("useCache" to true) else null
        return postAPI(false, UrlBuilders.genrePrimary(), body)
    }

    suspend fun genreListAPI(useCache: Boolean = false): List<GenreItem> {
        val el = genrePrimaryAPI(useCache)
        val root = el.asJsonObject
        // Prefers the nested response.data.genrelist.genre path and falls back to a top-level
        // genre member. If neither is present, the result is an empty list.
        val list = root?.getAsJsonObject("response")
            ?.getAsJsonObject("data")
            ?.getAsJsonObject("genrelist")
            ?.get("genre") ?: root?.get("genre") ?: return emptyList()

        return when {
            // An array such as [{"name":"Rock"},{"id":3}] yields one GenreItem, because elements
            // without a name are dropped. A single object yields a list of at most one item.
            list.isJsonArray -> list.asJsonArray.mapNotNull {
                it.asJsonObject?.get("name")?.asString?.let(::GenreItem)
            }
            list.isJsonObject -> listOfNotNull(list.asJsonObject?.get("name")?.asString?.let(::GenreItem))
            else -> emptyList()
        }
    }

    suspend fun searchAPI(keywords: String, index: Int = 0, limit: Int = 50): List<HomeStationDto> {
        val el = postAPI(false, UrlBuilders.search(keywords, index, limit), null)
        // Only a parse failure is turned into an empty list. HTTP and network errors from postAPI
        // still throw.
        return runCatching { gson.fromJson(el, Array<HomeStationDto>::class.java)?.toList() ?: emptyList() }
            .getOrDefault(emptyList())
    }

    suspend fun getStreamUrl(stationId: String): String = postAPIStreamUrl(stationId)

    /**
     * Passes a null token, so no Authorization header is sent.
     */
    suspend fun apiSearchGenius(query: String): JsonElement =
        getAPI(null, UrlBuilders.geniusLyrics(query))

    suspend fun apiGenreStationsList(genreName: String, offset: Int, limit: Int): String =
        postAPIXML(UrlBuilders.genreStationsList(genreName, offset, limit), null)

    /**
     * These calls fetch a forced-refresh token up front, so postAPI skips its 401 retry for them.
     */
    suspend fun apiAddStation(body: Any?): JsonElement =
        postAPI(true, UrlBuilders.addStation(), body)

    suspend fun apiDeleteStation(body: Any?): JsonElement =
        postAPI(true, UrlBuilders.deleteStation(), body)

    suspend fun apiUserStations(): JsonElement =
        postAPI(true, UrlBuilders.userStations(), null)
}
