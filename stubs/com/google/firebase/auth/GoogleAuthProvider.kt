// Stand-in for Firebase Authentication's GoogleAuthProvider and AuthCredential
// (com.google.firebase:firebase-auth): a credential carrying the Google id token that
// FirebaseAuth.signInWithCredential turns into a user.
package com.google.firebase.auth

open class AuthCredential internal constructor(internal val idToken: String)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken.orEmpty())
}
