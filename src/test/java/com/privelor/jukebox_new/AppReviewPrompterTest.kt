package com.privelor.jukebox_new

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class AppReviewPrompterTest {
    private val prefs get() = AppRuntime.appContext.getSharedPreferences("review_prompter_prefs", Context.MODE_PRIVATE)
    private val pending get() = prefs.getBoolean("pending_prompt", false)
    private fun happy(times: Int) = repeat(times) { AppReviewPrompter.recordHappyEvent("test") }

    @Test
    fun promptBecomesPendingOnTheFifthHappyEventOnceTheCooldownHasPassed() {
        ShadowSystemClock.advanceBy(Duration.ofDays(21))
        happy(4)
        assertFalse(pending)
        happy(1)
        assertTrue(pending)
        assertEquals("happy_event", FirebaseAnalytics.getInstance(AppRuntime.appContext).events.last().name)
    }

    @Test
    fun noPromptWithinTheCooldownOnTheDeviceClockNorAfterThreePrompts() {
        happy(5)
        assertFalse(pending)
        ShadowSystemClock.advanceBy(Duration.ofDays(21))
        prefs.edit().putInt("prompt_count", 3).commit()
        happy(5)
        assertFalse(pending)
    }
}
