/*
 * Robolectric tests for the review prompt's gating. They feed AppReviewPrompter happy events and
 * read its preferences file directly to see whether a prompt is pending. The first test expects
 * the flag to flip on the fifth event and the last analytics event to be happy_event. The second
 * seeds a recent prompt time, then an old time with three prompts, and expects no pending prompt
 * either way.
 */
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

@RunWith(RobolectricTestRunner::class)
class AppReviewPrompterTest {
    /**
     * These getters re-read the preferences on every access, so each assertion sees the latest
     * committed values.
     */
    private val prefs get() = AppRuntime.appContext.getSharedPreferences("review_prompter_prefs", Context.MODE_PRIVATE)
    private val pending get() = prefs.getBoolean("pending_prompt", false)
    private fun happy(times: Int) = repeat(times) { AppReviewPrompter.recordHappyEvent("test") }

    @Test
    fun promptBecomesPendingOnTheFifthHappyEventWhenNeverPrompted() {
        happy(4)
        assertFalse(pending)
        happy(1)
        assertTrue(pending)
        assertEquals("happy_event", FirebaseAnalytics.getInstance(AppRuntime.appContext).events.last().name)
    }

    @Test
    fun noPromptWithinTheCooldownNorAfterThreePrompts() {
        // Last prompted an hour ago, then 21 days ago with three prompts made.
        prefs.edit().putLong("last_prompt_ms", System.currentTimeMillis() - Duration.ofHours(1).toMillis()).commit()
        happy(5)
        assertFalse(pending)
        // commit writes synchronously, so both values, 21 days back and a count of three, are in
        // place before the next five events run.
        prefs.edit().putLong("last_prompt_ms", System.currentTimeMillis() - Duration.ofDays(21).toMillis()).putInt("prompt_count", 3).commit()
        happy(5)
        assertFalse(pending)
    }
}
