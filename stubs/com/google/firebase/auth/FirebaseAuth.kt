// Stand-in for Firebase Authentication (not served): only the members this app calls; a local sign-in.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class AuthCredential internal constructor(val idToken: String?, val accessToken: String?)

class FirebaseUser internal constructor(val uid: String)

class AuthResult internal constructor(val user: FirebaseUser?)

object GoogleAuthProvider {
    /** At least one token must be given, as the real provider requires. */
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential {
        require(idToken != null || accessToken != null) { "Must specify an idToken or an accessToken" }
        return AuthCredential(idToken, accessToken)
    }
}

/** One process-wide account; signed out until signInWithCredential succeeds. */
class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /** Succeeds for a credential that carries an id token; the uid is derived from that token. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val token = credential.idToken
        if (token.isNullOrEmpty()) return Tasks.forException(IllegalArgumentException("The credential carries no id token"))
        val user = FirebaseUser(UUID.nameUUIDFromBytes(token.toByteArray()).toString().replace("-", ""))
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
