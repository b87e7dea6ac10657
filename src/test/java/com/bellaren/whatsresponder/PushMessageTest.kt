package com.bellaren.whatsresponder

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.os.Bundle
import com.bellaren.whatsresponder.activity.ui.home.HomeFragment
import com.bellaren.whatsresponder.service.BotGoogleMessageService
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PushMessageTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var service: BotGoogleMessageService

    @Before
    fun setUp() {
        TestApp.start()
        service = Robolectric.buildService(BotGoogleMessageService::class.java).create().get()
    }

    private fun push(topic: String, id: Int, type: String = "created", image: String? = null) =
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("from", topic)
            putString("data", JSONObject(mapOf("id" to id, "type" to type, "redirect_url" to "https://news.example/$id")).toString())
            putString("title", "Title $id")
            putString("message", "Message $id")
            image?.let { putString("image", it) }
        }))

    private fun shown(id: Int): Notification? {
        TestApp.waitFor { manager.getNotification("notification", id) != null }
        return manager.getNotification("notification", id)
    }

    private fun ongoing(n: Notification) = n.flags and Notification.FLAG_ONGOING_EVENT != 0

    @Test
    fun stickyCreatedIsOngoingOpensMainWithRedirectAndDeletedRemovesIt() {
        push("/topics/sticky_notification", 7)
        val n = shown(7)!!
        assertEquals(true, ongoing(n))
        assertEquals(AppCache.NOTIFICATION_COMMON_CHANNEL_ID, n.channelId)
        assertEquals("Title 7", n.extras.getString(Notification.EXTRA_TITLE))
        val opens = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
        assertEquals("https://news.example/7", opens.getStringExtra("redirect_url"))
        push("/topics/sticky_notification", 7, "deleted")
        assertNull(manager.getNotification("notification", 7))

        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/p.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { o -> o.write(png) } }
            start()
        }
        try {
            push("/topics/sticky_notification", 8, image = "http://127.0.0.1:${server.address.port}/p.png")
            val pictured = shown(8)!!
            assertEquals(true, ongoing(pictured))
            assertEquals(3, pictured.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap::class.java)!!.width)
        } finally { server.stop(0) }
    }

    @Test
    fun commonAndFreeUserTopicsAreDismissableAndPaidUsersGetNone() {
        val storage = LocalStorage(app)
        storage.save("paid_status", 1)
        push("/topics/sticky_notification", 1)
        push("/topics/firstreply_common", 2)
        storage.save("paid_status", 0)
        push("/topics/firstreply_common", 3)
        push("/topics/${HomeFragment.TOPIC_FREE_USER}", 4)
        for (id in listOf(3, 4)) {
            val n = shown(id)!!
            assertEquals(false, ongoing(n))
            assertEquals("Message $id", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
            assertNotNull(n.contentIntent)
        }
        assertNull(manager.getNotification("notification", 1))
        assertNull(manager.getNotification("notification", 2))
    }
}
