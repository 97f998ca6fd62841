/*
 * Calls Networking against a local ApiServer whose base URL is placed in the
 * UrlBuilders.BASE_PROPERTY system property before each test and cleared after it. The tests check
 * the parsed home, genre, search, XML and stream answers. They also check that user stations
 * follow the signed-in Firebase user. Failures must throw, be logged to Crashlytics, be recorded
 * as analytics api_failure events, and a 401 after token revocation must still end in success.
 */
package com.privelor.jukebox_new.networking

import androidx.test.core.app.ApplicationProvider
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonElement
import com.privelor.jukebox_new.AppRuntime
import com.privelor.jukebox_new.data.Station
import com.privelor.jukebox_new.networking.models.GenreItem
import com.privelor.jukebox_new.stubs.api.ApiServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

// Token callbacks arrive on the main looper, so the test runs off it.
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class NetworkingTest {
    /**
     * This is the server's root. Stream and playlist URLs in its answers are built on it, so
     * expectations use it too.
     */
    private lateinit var base: String
    private val auth get() = FirebaseAuth.getInstance()
    /**
     * These are analytics events recorded for the app context. They are cleared in setUp so each
     * test sees only its own.
     */
    private val events get() = FirebaseAnalytics.getInstance(AppRuntime.appContext).events

    @Before
    fun setUp() {
        AppRuntime.init(ApplicationProvider.getApplicationContext())
        // The server starts first so its URL is known before the property points the URL builders
        // at it.
        base = ApiServer.start()
        System.setProperty(UrlBuilders.BASE_PROPERTY, base)
        // Each test starts signed out. Only the user-station test and the retry step sign in.
        auth.signOut()
        events.clear()
    }

    @After
    fun tearDown() {
        ApiServer.stop()
        System.clearProperty(UrlBuilders.BASE_PROPERTY)
        auth.signOut()
    }

    private fun signIn(uid: String) = auth.signInWithCredential(GoogleAuthProvider.getCredential(uid, null))

    /**
     * Reads the station names from a body shaped {"stations":[{"name":...}]}.
     */
    private fun names(list: JsonElement) = list.asJsonObject["stations"].asJsonArray.map { it.asJsonObject["name"].asString }

    @Test
    fun eachCallReturnsWhatTheServerHolds() = runBlocking {
        val home = Networking.homeAPI()
        assertEquals(
            listOf("IMAGE_BANNER", "LARGE_TITLE_WITH_IMAGE", "ONE_STATION_LARGE_BACK", "LARGE_TITLE_STATIONS", "MY_LIBRARY", "STATION_LIST"),
            home.data!!.map { it.type },
        )
        // The second section, LARGE_TITLE_WITH_IMAGE, carries the three jazz stations.
        assertEquals(listOf("Smooth Jazz Lounge", "Blue Note Radio", "Acid Jazz Cafe"), home.data!![1].stations!!.map { it.name })
        assertEquals("$base/playlists/1002.m3u", home.data!![1].stations!![1].stationUri)
        assertEquals("Smooth Jazz Lounge", home.homeStation?.name)

        assertEquals(listOf("Jazz", "Rock", "Pop", "Classical", "News", "Electronic"), Networking.genreListAPI().map { it.name })
        // The server's genre list is cut down to "News" in place.
        ApiServer.genres.retainAll(listOf("News"))
        // The call with useCache = true returns the one-item list, not the six seen above.
        assertEquals(listOf(GenreItem("News")), Networking.genreListAPI(useCache = true))

        // An upper-case query still finds the jazz stations. With these arguments the result
        // starts after Smooth Jazz Lounge.
        assertEquals(listOf("Blue Note Radio", "Acid Jazz Cafe"), Networking.searchAPI("JAZZ", 1, 5).map { it.name })
        // A two-word query matches a single station.
        assertEquals(listOf("Deep House Nation"), Networking.searchAPI("deep electronic").map { it.name })
        // A query with no match gives an empty list rather than an error.
        assertEquals(emptyList<Any>(), Networking.searchAPI("polka"))

        // Genre stations come back as raw XML text.
        val xml = Networking.apiGenreStationsList("jazz", 1, 1)
        assertTrue(xml, xml.contains("<station id=\"1002\" name=\"Blue Note Radio\" ct=\"Hard bop all day\" br=\"128\""))
        // Only station 1002 is in this result: neither 1001 nor 1012 appears.
        assertTrue(xml, xml.contains("stationUri=\"$base/playlists/1002.m3u\"") && !xml.contains("1001") && !xml.contains("1012"))

        // The stream URL is returned with its JSON quotes still around it.
        assertEquals("\"$base/streams/1005.wav\"", Networking.getStreamUrl("1005"))
        // The hits follow the path response.hits[].result.title.
        val hits = Networking.apiSearchGenius("danny boy").asJsonObject["response"].asJsonObject["hits"].asJsonArray
        assertEquals(listOf("Danny Boy"), hits.map { it.asJsonObject["result"].asJsonObject["title"].asString })
    }

    @Test
    fun userStationsBelongToTheSignedInUser() = runBlocking {
        // Signed out, the call throws with the HTTP status as its message.
        assertEquals("HTTP 401 Unauthorized", runCatching { Networking.apiUserStations() }.exceptionOrNull()?.message)
        signIn("alice")
        // Adding returns the user's updated list, and the new id is read from its first entry.
        val added = Networking.apiAddStation(Station(name = "My Stream", stationUrl = "http://127.0.0.1/s.mp3"))
        val id = added.asJsonObject["stations"].asJsonArray[0].asJsonObject["id"].asString
        assertEquals(listOf("My Stream"), names(Networking.apiUserStations()))
        signIn("bob")
        // Bob sees none of Alice's stations.
        assertEquals(emptyList<String>(), names(Networking.apiUserStations()))
        signIn("alice")
        // Deleting returns the remaining list, which is now empty.
        assertEquals(emptyList<String>(), names(Networking.apiDeleteStation(mapOf("id" to id))))
    }

    @Test
    fun failuresThrowAndAreLoggedAndA401IsRetriedWithAFreshToken() = runBlocking {
        ApiServer.failStatus = 500
        assertEquals("HTTP 500 Internal Server Error", runCatching { Networking.homeAPI() }.exceptionOrNull()?.message)
        // The newest Crashlytics line carries the post_api_failed tag and the status.
        assertTrue(FirebaseCrashlytics.getInstance().logs.last().startsWith("[post_api_failed] HTTP 500"))
        ApiServer.failStatus = 204
        // A 204 with no body fails with its own message instead of an HTTP one.
        assertEquals("Empty response", runCatching { Networking.apiSearchGenius("grace") }.exceptionOrNull()?.message)
        ApiServer.failStatus = null
        assertEquals("HTTP 404 Not Found", runCatching { Networking.getStreamUrl("999") }.exceptionOrNull()?.message)
        val failures = events.filter { it.name == "api_failure" }.map { it.params!!.getString("code") to it.params!!.getString("endpoint") }
        // Only the 500 and the 404 produce events, not the 204. The endpoint parameter holds the
        // URL's first 40 characters.
        assertEquals(listOf("500" to UrlBuilders.home().take(40), "404" to "$base/Player/GetStreamUrl".take(40)), failures)

        signIn("alice")
        // A successful signed-in call comes first, so the revoked token is one already in use.
        Networking.homeAPI()
        ApiServer.revokeTokens("alice")
        // Six sections mean the call still succeeded after its token was revoked.
        assertEquals(6, Networking.homeAPI().data?.size)
    }
}
