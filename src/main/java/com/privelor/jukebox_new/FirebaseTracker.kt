/*
 * Sends analytics funnel events and Crashlytics exception reports, truncating names and values to
 * fixed lengths first. Each reporting call runs inside runCatching, so a logging failure is
 * swallowed and never reaches the caller. Recording an exception also emits an "exception_logged"
 * funnel event, and API failures are turned into "api_failure" events.
 */
package com.privelor.jukebox_new

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

object FirebaseTracker {
    fun logFunnel(event: String, params: Map<String, String> = emptyMap()) {
        runCatching {
            val bundle = Bundle()
            params.forEach { (k, v) ->
                bundle.putString(k.take(40), v.take(100))
            }
            FirebaseAnalytics.getInstance(AppRuntime.appContext).logEvent(event.take(40), bundle)
        }
    }

    fun logException(tag: String, throwable: Throwable, extras: Map<String, String> = emptyMap()) {
        runCatching {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.log("[$tag] ${throwable.message ?: "exception"}")
            // Custom key values here allow 200 characters, double the funnel limit.
            extras.forEach { (k, v) -> crashlytics.setCustomKey(k.take(40), v.take(200)) }
            crashlytics.recordException(throwable)
            logFunnel("exception_logged", mapOf("tag" to tag, "type" to (throwable.javaClass.simpleName ?: "Unknown")))
        }
    }

    fun logApiFailure(endpoint: String, code: Int?, message: String) {
        // A missing HTTP code is reported as "none" rather than dropping the parameter.
        val codeString = code?.toString() ?: "none"
        logFunnel(
            "api_failure",
            mapOf(
                "endpoint" to endpoint.take(40),
                "code" to codeString,
                "reason" to message.take(100)
            )
        )
    }
}
