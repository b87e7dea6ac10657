package com.bellaren.whatsresponder.service

import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase

/** The signed-in Firebase user's uid, "" when nobody is signed in. */
val userId: String
    get() = Firebase.auth.currentUser?.uid ?: ""

/**
 * Checks the same Firebase user that userId reads.
 */
fun isLoggedIn(): Boolean = Firebase.auth.currentUser != null
