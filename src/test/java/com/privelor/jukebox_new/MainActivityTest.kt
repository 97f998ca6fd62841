package com.privelor.jukebox_new

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.media3.common.Player
import androidx.test.core.app.ActivityScenario
import com.google.android.gms.common.SignInButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.FirebaseDatabase
import com.privelor.jukebox_new.data.HomeFeedStore
import com.privelor.jukebox_new.data.SearchStore
import com.privelor.jukebox_new.networking.UrlBuilders
import com.privelor.jukebox_new.player.NowPlayingState
import com.privelor.jukebox_new.stubs.api.ApiServer
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

// A tall screen keeps every Home card composed without scrolling.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity
    private val player get() = activity.mediaController!!

    @Before
    fun launch() {
        FirebaseAuth.getInstance().signOut()
        AppHost.start()
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        waitFor { activity.mediaController != null && HomeFeedStore.sections.isNotEmpty() && !HomeFeedStore.loading }
    }

    @After
    fun stop() {
        scenario.close()
        AppHost.stop()
        FirebaseAuth.getInstance().signOut()
    }

    // Each look runs the main looper's due work and lets 10 ms pass for the player's own thread.
    private fun waitFor(check: () -> Boolean) = compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(10, MILLISECONDS); check() }
    // Under the test rule a reply's state writes land on the HTTP thread. Waiting for them without
    // running the looper or frames keeps the rule's frames from racing those writes, a race that
    // could leave the search screen stale.
    private fun replied(check: () -> Boolean) { await(check); Thread.sleep(100) }
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun shows(vararg texts: String) = texts.forEach { t -> waitFor { count(t) > 0 } }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    // A tab's button sits right above its label.
    private fun tab(id: Int) = compose.onNodeWithText(activity.getString(id)).performTouchInput { click(Offset(centerX, -10f)) }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun playingName() = NowPlayingState.currentStation?.name
    // A classic view hosted in the Compose screen.
    private fun <T : View> view(type: Class<T>, v: View = activity.window.decorView): T? =
        v.takeIf(type::isInstance)?.let(type::cast) ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { view(type, it) }

    @Test
    fun homeCardsPlayFavouriteSectionAndTimer() {
        // Each section type's card, the default card's caption and the free tier's ad banner.
        shows("Radio tonight", "Jazz Evenings", "Smooth and cool", "Station of the day", "Popular now",
            "Pop Hits Now", "My Library", "Classical and more", "Current", "Advertisement")
        compose.onAllNodesWithContentDescription("Add to favorites")[0].performClick()
        waitFor { toast() == activity.getString(R.string.login_required_add_favorites) }

        // The one-station card's Play: its station reaches the player, the mini bar and the sheet.
        compose.onAllNodesWithText("Play")[0].performClick()
        waitFor { count("Classic Rock Highway") == 3 }
        assertEquals("Classic Rock Highway", player.currentMediaItem?.mediaMetadata?.title)

        click("Jazz Evenings")
        shows("Blue Note Radio")
        click("Blue Note Radio")
        waitFor { playingName() == "Blue Note Radio" }

        tab(R.string.tab_settings)
        click("Sleep Timer")
        compose.onNode(hasSetTextAction()).performTextReplacement("1")
        click("Start")
        ShadowLooper.idleMainLooper(59, SECONDS)
        assertNotEquals(Player.STATE_IDLE, player.playbackState)
        ShadowLooper.idleMainLooper(2, SECONDS)
        waitFor { player.playbackState == Player.STATE_IDLE }

        // A destroyed activity lets go of its controller.
        val controller = player
        scenario.moveToState(Lifecycle.State.DESTROYED)
        assertFalse(controller.isConnected)
    }

    @Test
    fun searchGenresAndSettings() {
        tab(R.string.tab_search)
        compose.onNode(hasSetTextAction()).performTextReplacement("jazz")
        compose.onNode(hasSetTextAction()).performImeAction()
        replied { SearchStore.lastResults.isNotEmpty() }
        shows("Smooth Jazz Lounge", "Blue Note Radio")
        compose.onAllNodesWithContentDescription("More")[0].performClick()
        waitFor { toast() == activity.getString(R.string.login_required_add_favorites) }
        // Two chips in turn: the first one's late reply does not replace the second's.
        val (pop, rock) = listOf(R.string.badge_pop, R.string.badge_rock).map(activity::getString)
        ApiServer.slowSearch = pop
        click(pop)
        click(rock)
        replied { SearchStore.lastQuery == rock }
        Thread.sleep(1500)
        assertEquals(rock, SearchStore.lastQuery)
        shows("Indie Rock Garage")
        assertEquals(0, count("Pop Hits Now"))
        ApiServer.failStatus = 500
        click(pop)
        replied { SearchStore.lastQuery == pop }
        shows(activity.getString(R.string.error_generic_retry))
        ApiServer.failStatus = null

        tab(R.string.tab_genre)
        click("Rock")
        shows("Classic Rock Highway")
        click("Indie Rock Garage")
        waitFor { playingName() == "Indie Rock Garage" }
        // Back on Search, the failed search still shows its error.
        tab(R.string.tab_search)
        shows(activity.getString(R.string.error_generic_retry))

        tab(R.string.tab_settings)
        click("Profile")
        shows("Not signed in")
        activity.onBackPressedDispatcher.onBackPressed()
        click("Privacy Policy")
        waitFor { view(WebView::class.java) != null }
        assertTrue(shadowOf(view(WebView::class.java)).lastLoadedUrl.endsWith("/privacy"))
        // The tabs visited before Settings are not on the back stack: back leads Home.
        repeat(2) { activity.onBackPressedDispatcher.onBackPressed() }
        shows("Radio tonight")
    }

    @Test
    fun addAndEditAFavourite() {
        // A rerun starts from an empty list.
        FirebaseDatabase.getInstance().getReference("/jukebox/users/ui-tester").removeValue()
        tab(R.string.tab_favorites)
        // Google's sign-in screen is the host's part; the auth stand-in then signs in.
        waitFor { view(SignInButton::class.java) != null }
        view(SignInButton::class.java)!!.getChildAt(0).performClick()
        assertNotNull(shadowOf(activity).nextStartedActivityForResult)
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("ui-tester", null))
        compose.onAllNodesWithText("Add Station")[0].performClick()
        click("SAVE STATION")
        waitFor { toast() == "Name and stream URL are required" }
        compose.onNodeWithText("Station Name").performTextInput("My Radio")
        compose.onNodeWithText("Stream URL").performTextInput(System.getProperty(UrlBuilders.BASE_PROPERTY) + "/streams/1001.wav")
        click("SAVE STATION")
        waitFor { toast() == "Station added to favorites" }

        // The list reads the user's favourites from the database.
        click("My Radio")
        shows("Edit Station")
        compose.onNodeWithText("My Radio").performTextReplacement("My Radio 2")
        click("UPDATE STATION")
        waitFor { toast() == "Station updated" }
        shows("My Radio 2")
        assertEquals(0, count("My Radio"))
    }
}
