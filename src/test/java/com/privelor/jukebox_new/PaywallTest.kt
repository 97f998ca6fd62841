package com.privelor.jukebox_new

import android.app.Activity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.privelor.jukebox_new.data.HomeFeedStore
import com.privelor.jukebox_new.player.NowPlayingState
import com.privelor.jukebox_new.player.StationPlaybackHelper
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class PaywallTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun stop() = AppHost.stop()

    @Test
    fun aPlayThroughTheServiceWhileUnpaidOpensThePaywallOnceUntilItCloses() {
        // Other tests in this JVM may leave a station playing or a paywall flow open.
        StationPlaybackHelper.stop(null)
        RevenueCatHelper.onPaywallFlowFinished()
        AppHost.start()
        lateinit var activity: MainActivity
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.waitUntil(30_000) { activity.mediaController != null && HomeFeedStore.sections.isNotEmpty() && !HomeFeedStore.loading }
        val shadow = shadowOf(activity)
        fun play(index: Int, name: String) {
            compose.onAllNodesWithText("Play")[index].performClick()
            // waitUntil does not run the main looper, where the play's player calls are posted.
            compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); NowPlayingState.currentStation?.name == name }
            compose.waitForIdle()
            ShadowLooper.idleMainLooper()
        }

        play(0, "Classic Rock Highway")
        // MainActivity's controller is connected to PlaybackService, whose player got the station.
        assertEquals("Classic Rock Highway", activity.mediaController!!.currentMediaItem?.mediaMetadata?.title)
        val paywall = shadow.nextStartedActivityForResult
        assertEquals(PaywallActivity::class.java.name, paywall.intent.component?.className)
        // While the paywall is open, another play does not open a second one.
        play(1, "Pop Hits Now")
        assertNull(shadow.nextStartedActivityForResult)
        // Its result ends the flow, so the next play offers it again.
        shadow.receiveResult(paywall.intent, Activity.RESULT_CANCELED, null)
        play(0, "Classic Rock Highway")
        assertEquals(PaywallActivity::class.java.name, shadow.nextStartedActivityForResult.intent.component?.className)
    }
}
