// Stand-in for Firebase Authentication's FirebaseUser (com.google.firebase:firebase-auth): the
// signed-in user and its id token; the token format is described in FirebaseAuth.kt.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(val uid: String) {

    private var generation = 1

    @Synchronized
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        if (forceRefresh) generation++
        return Tasks.forResult(GetTokenResult("idtoken.$generation.$uid"))
    }
}

/** The answer of [FirebaseUser.getIdToken]. */
class GetTokenResult internal constructor(val token: String?)

/** The answer of [FirebaseAuth.signInWithCredential]. */
class AuthResult internal constructor(val user: FirebaseUser?)
