package com.bellaren.whatsresponder

import androidx.startup.InitializationProvider
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import stubserver.TemplatesServer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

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
        // The stand-ins' state lives as long as the JVM: each test starts signed out with an empty database.
        Firebase.auth.signOut()
        Firebase.database.reference.removeValue()
    }

    /** Runs the main looper until [done] holds, for up to 5 s, while background work goes on. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
    }

    fun signIn() {
        Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential("id-token", null))
        ShadowLooper.idleMainLooper()
    }

    /** A web server that answers every request with an empty JSON object. */
    fun emptyJsonServer(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { it.sendResponseHeaders(200, 2); it.responseBody.use { out -> out.write("{}".toByteArray()) } }; start()
    }
}
