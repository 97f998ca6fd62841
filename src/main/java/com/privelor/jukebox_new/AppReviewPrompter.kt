/*
 * Decides when to show the Play in-app review dialog, then shows it. recordHappyEvent counts
 * positive moments in private SharedPreferences. It sets a pending flag once enough have built up,
 * fewer than three prompts have happened and the cooldown has passed. maybeLaunch later checks
 * that flag and the same rules again before asking Play for a review flow, and resets the counters
 * once the launch task completes. prefs reads AppRuntime.appContext, so AppRuntime.init must run
 * first.
 */
package com.privelor.jukebox_new

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import java.util.concurrent.atomic.AtomicBoolean

object AppReviewPrompter {

    private const val PREFS = "review_prompter_prefs"

    private const val KEY_LAST_PROMPT_MS = "last_prompt_ms"
    private const val KEY_PROMPT_COUNT = "prompt_count"
    private const val KEY_HAPPY_EVENTS = "happy_events"
    private const val KEY_PENDING_PROMPT = "pending_prompt"

    private const val MIN_HAPPY_EVENTS = 5
    private const val MAX_PROMPTS = 3
    /**
     * 21 days in milliseconds: 21 × 24 × 60 × 60 × 1000 = 1,814,400,000.
     */
    private const val COOLDOWN_MS = 21L * 24 * 60 * 60 * 1000

    // Guards against launching more than one review flow at a time.
    private val inFlight = AtomicBoolean(false)

    fun recordHappyEvent(source: String) {
        FirebaseTracker.logFunnel("happy_event", mapOf("source" to source))
        val sp = prefs()
        val newCount = sp.getInt(KEY_HAPPY_EVENTS, 0) + 1
        sp.edit { putInt(KEY_HAPPY_EVENTS, newCount) }
        // Example: the fifth event with no prior prompt gives newCount 5, so the flag is set;
        // later events keep counting until markPrompted resets them.
        if (isEligibleForPrompt(sp, newCount)) {
            sp.edit { putBoolean(KEY_PENDING_PROMPT, true) }
        }
    }

    fun maybeLaunch(activity: Activity) {
        // Only the caller that flips the flag from false to true goes on; every exit below,
        // including the async callbacks and the catch, sets it back to false.
        if (!inFlight.compareAndSet(false, true)) return
        try {
            val sp = prefs()
            if (!sp.getBoolean(KEY_PENDING_PROMPT, false)) {
                inFlight.set(false)
                return
            }
            // Checked again because the prompt count or clock may differ from when the pending
            // flag was set.
            if (!isEligibleForPrompt(sp, sp.getInt(KEY_HAPPY_EVENTS, 0))) {
                inFlight.set(false)
                return
            }
            val manager: ReviewManager = ReviewManagerFactory.create(activity)
            manager.requestReviewFlow().addOnCompleteListener { req: Task<ReviewInfo> ->
                if (!req.isSuccessful) {
                    inFlight.set(false)
                    FirebaseTracker.logFunnel("in_app_review_req_failed")
                    return@addOnCompleteListener
                }
                val info = req.result
                manager.launchReviewFlow(activity, info)
                    .addOnCompleteListener {
                        // Runs whether the launch task succeeded or failed, so the prompt count
                        // rises and happy events restart from zero either way.
                        markPrompted(sp)
                        inFlight.set(false)
                        FirebaseTracker.logFunnel("in_app_review_launched")
                    }
            }
        } catch (t: Throwable) {
            inFlight.set(false)
            FirebaseTracker.logException("in_app_review_error", Exception(t))
        }
    }

    private fun isEligibleForPrompt(sp: SharedPreferences, happyEvents: Int): Boolean {
        if (sp.getInt(KEY_PROMPT_COUNT, 0) >= MAX_PROMPTS) return false
        if (happyEvents < MIN_HAPPY_EVENTS) return false
        val lastMs = sp.getLong(KEY_LAST_PROMPT_MS, 0L)
        // The wall clock, since the stored time outlives a reboot. With no prior prompt lastMs is
        // 0, so the cooldown has passed.
        val now = System.currentTimeMillis()
        return now - lastMs >= COOLDOWN_MS
    }

    private fun markPrompted(sp: SharedPreferences) {
        sp.edit {
            putLong(KEY_LAST_PROMPT_MS, System.currentTimeMillis())
            putInt(KEY_PROMPT_COUNT, sp.getInt(KEY_PROMPT_COUNT, 0) + 1)
            putInt(KEY_HAPPY_EVENTS, 0)
            putBoolean(KEY_PENDING_PROMPT, false)
        }
    }

    private fun prefs(): SharedPreferences =
        AppRuntime.appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
