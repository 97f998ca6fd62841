/*
 * Runs the Firebase favourites calls under Robolectric and checks both the database node at
 * /jukebox/users/<uid>/favourites/<key> and what the Favorites screen shows. The first test signs
 * in, adds a favourite, then changes its genre, renames it, tries a write the database refuses and
 * finally removes it. The screen is checked after each step. Every call reports through `answer`,
 * which appends to `answers`, so the last assertion checks the outcome of each call in order. The
 * second test checks that calls made while signed out fail with LOGIN_REQUIRED, write nothing and
 * never reach the favourite-state listener.
 */
package com.privelor.jukebox_new

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.navigation.compose.rememberNavController
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.FirebaseDatabase
import com.privelor.jukebox_new.data.Station
import com.privelor.jukebox_new.data.toStation
import com.privelor.jukebox_new.networking.models.HomeStationDto
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirebaseFavoritesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val auth = FirebaseAuth.getInstance()
    /**
     * Outcomes are kept as (success, error) pairs in call order. JUnit builds a new test instance
     * per method, so each test starts with an empty list.
     */
    private val answers = mutableListOf<Pair<Boolean, String?>>()
    private val answer: (Boolean, String?) -> Unit = { ok, err -> answers += ok to err }

    /**
     * The get() task only completes once the main looper runs, so the looper is idled before the
     * result is read. A key with no data yields null.
     */
    private fun saved(uid: String, sha: String): Station? {
        val task = FirebaseDatabase.getInstance().getReference("/jukebox/users/$uid/favourites/$sha").get()
        shadowOf(Looper.getMainLooper()).idle()
        return task.result.getValue(Station::class.java)
    }

    /**
     * onNodeWithText fails when more than one node matches, so each text must appear exactly once.
     */
    private fun shows(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).assertExists() }

    // The Favorites screen reloads only in the favourite-state callback, so each change it shows
    // proves that the callback fired after the write.
    @Test
    fun favouritesScreenListsWhatIsFavouritedUpdatedAndRemoved() {
        auth.signInWithCredential(GoogleAuthProvider.getCredential("alice", null))
        // The path is built from this uid, and the second test reads its path the same way.
        val uid = auth.currentUser!!.uid
        val dto = HomeStationDto(id = 42.0, name = "Radio X", ct = "Rock", br = 128.0, stationUri = "http://s/x")
        // The key comes from the converted Station, so it matches the node favoriteStation writes
        // for this DTO.
        val sha = FirebaseFavorites.getShaKey(dto.toStation())
        FirebaseFavorites.favoriteStation(dto, answer)
        // The !! fails the test at once if the write did not land under that key.
        val first = saved(uid, sha)!!
        // The Double fields come back as plain text: id 42.0 reads as "42" and br 128.0 as "128".
        assertEquals(listOf(sha, "42", "128", "http://s/x"),
            listOf(first.keyShaStation, first.idAsString(), first.brAsString(), first.stationUri))

        // The screen is composed only after the first write, so its first load already holds one
        // entry.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            FavoritesScreen(null, rememberCoroutineScope(), rememberNavController())
        }
        shows("Favorites (1)", "Radio X • Rock")

        // Genre is not part of the key: the entry is overwritten in place.
        FirebaseFavorites.updateFavoriteStation(sha, first.copy(genre = "Jazz"), answer)
        shows("Favorites (1)", "Radio X • Jazz")

        // A new name gives a new key: the old entry goes and the new one is written.
        val renamed = first.copy(name = "Radio Y", genre = "Jazz")
        FirebaseFavorites.updateFavoriteStation(sha, renamed, answer)
        shows("Favorites (1)", "Radio Y • Jazz")
        // The rename removed the old node instead of leaving both behind.
        assertEquals(null, saved(uid, sha))

        // A new key the database refuses to write: the entry stays under its old key.
        val renamedSha = FirebaseFavorites.getShaKey(renamed)
        val refused = renamed.copy(name = "Radio Z")
        // Only the node for the "Radio Z" key rejects writes, so the failure comes from writing
        // the new key.
        FirebaseDatabase.getInstance().denyWrites("/jukebox/users/$uid/favourites/${FirebaseFavorites.getShaKey(refused)}")
        FirebaseFavorites.updateFavoriteStation(renamedSha, refused, answer)
        // The refused write leaves the entry in place under its previous key with its previous
        // name.
        assertEquals("Radio Y", saved(uid, renamedSha)?.name)

        FirebaseFavorites.unFavoriteStation(saved(uid, renamedSha)!!, answer)
        shows("No favorites yet!")
        // Five answers in order: the add, the genre change and the rename succeed, the refused
        // update reports "Permission denied", and the removal succeeds.
        assertEquals(List(3) { true to null } + (false to "Permission denied") + (true to null), answers)
    }

    @Test
    fun everyCallAnswersLoginRequiredWhenSignedOut() {
        // This counts listener calls. None should happen while signed out.
        var fired = 0
        StationInfo.setOnStationFavoriteState { fired++ }
        auth.signInWithCredential(GoogleAuthProvider.getCredential("bob", null))
        // Signing in and then out leaves no current user for the calls below.
        auth.signOut()
        val station = Station(7, null, "Radio Z", null, null, "http://s/z", null, null, null, null, null)
        FirebaseFavorites.favoriteStation(station, answer)
        FirebaseFavorites.updateFavoriteStation("old", station, answer)
        FirebaseFavorites.unFavoriteStation(station, answer)
        // Idling runs any callbacks the calls posted, so the checks below see everything they
        // produced.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(List(3) { false to "LOGIN_REQUIRED" }, answers)
        assertEquals(0, fired)
        // Nothing was written under the "bob" path for this station's key.
        assertEquals(null, saved("bob", FirebaseFavorites.getShaKey(station)))
    }
}
