package com.bellaren.whatsresponder

import androidx.startup.InitializationProvider
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import stubserver.TemplatesServer

/** What a phone does before the app's code runs: its providers start; the stand-in server runs. */
object TestApp {
    val templatesServer: TemplatesServer by lazy {
        TemplatesServer.start().also { System.setProperty("server_url", it.baseUrl()) }
    }

    fun start() {
        templatesServer
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // Crashlytics ends the process on an uncaught exception; here it is only printed.
        Thread.setDefaultUncaughtExceptionHandler { thread, e -> System.err.println("Uncaught in ${thread.name}: $e"); e.printStackTrace() }
    }

    fun signIn() {
        Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential("id-token", null))
        ShadowLooper.idleMainLooper()
    }
}
