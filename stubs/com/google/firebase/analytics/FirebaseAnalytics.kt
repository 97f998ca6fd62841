// Stand-in for Google Analytics for Firebase's FirebaseAnalytics
// (com.google.firebase:firebase-analytics): logged events are kept in memory, in order, in [events].
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAnalytics private constructor() {

    class Event(val name: String, val params: Bundle?)

    val events: MutableList<Event> = CopyOnWriteArrayList()

    fun logEvent(name: String, params: Bundle?) {
        events.add(Event(name, params?.let(::Bundle)))
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
