// Stand-in for Firebase Authentication's FirebaseAuth (com.google.firebase:firebase-auth), which no
// registry here serves. Holds one signed-in user in memory.
//
// Signing in: signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)). The user's uid
// is the "sub" claim when the Google id token is a JWT that carries one, else the id token text
// itself, so a test signs in as "alice" with GoogleAuthProvider.getCredential("alice", null).
//
// Firebase id tokens (FirebaseUser.getIdToken) read "idtoken.<generation>.<uid>": generation starts
// at 1 for each sign-in and grows by one on every forced refresh. A server maps a bearer token to
// its uid with token.split(".", limit = 3)[2].
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val user = FirebaseUser(uidFromGoogleIdToken(credential.idToken))
        currentUser = user
        notifyListeners()
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    private fun notifyListeners() = listeners.forEach { it.onAuthStateChanged(this) }

    private fun uidFromGoogleIdToken(idToken: String): String {
        val parts = idToken.split(".")
        val sub = if (parts.size == 3) runCatching {
            val payload = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
            JSONObject(payload).optString("sub")
        }.getOrNull() else null
        return sub?.takeIf { it.isNotEmpty() } ?: idToken
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
