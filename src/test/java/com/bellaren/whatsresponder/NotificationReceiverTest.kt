/*
 * Posts messaging-app notifications straight into NotificationReceiver.onNotificationPosted. The
 * replies it sends are read back by collecting broadcasts of the reply action's PendingIntent,
 * whose RemoteInput result holds the text. Rules go into LocalStorage before each post. The tests
 * cover matching, contact and hour filters, group versus contact senders, web-server replies, the
 * switches that stop replying, delayed multi-replies, the signature, history and counters. setUp
 * resets the ConversationDB singleton, turns status on and lists the receiver as an enabled
 * notification listener before creating the service. Replies arrive asynchronously, so
 * awaitReplies polls and then waits a little longer.
 */
package com.bellaren.whatsresponder

import android.app.NotificationManager
import android.content.ContentValues
import android.app.PendingIntent
import android.content.Intent
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import org.robolectric.RuntimeEnvironment
import com.bellaren.whatsresponder.activity.NewRuleFragment
import com.bellaren.whatsresponder.model.RuleModel
import com.bellaren.whatsresponder.model.SettingsModel
import com.bellaren.whatsresponder.ui.ConversationDB
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubserver.ReplyServer
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class NotificationReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val storage get() = LocalStorage(app)
    private lateinit var service: NotificationReceiver
    /**
     * Gives each rule from rule() a distinct id, starting at 1 in each test instance.
     */
    private var nextId = 1L

    @Before
    fun setUp() {
        TestApp.start()
        TestApp.signIn()
        // Clears ConversationDB's static instance so that getInstance opens a new database for
        // this test.
        ConversationDB::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        storage.status = true
        grantAccess(true)
        service = Robolectric.buildService(NotificationReceiver::class.java).create().get()
    }

    /**
     * Enabled listeners are stored as package/class entries. "Off" writes another component's
     * entry, so this receiver is not listed.
     */
    private fun grantAccess(on: Boolean) = Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
        if (on) "${app.packageName}/${NotificationReceiver::class.java.name}" else "other.app/Listener")

    private fun rule(incoming: String, reply: String, f: RuleModel.() -> Unit = {}) =
        RuleModel().apply { id = nextId++; this.incoming = incoming; this.reply = reply; f() }

    /**
     * All option strings start empty with an empty MultiReply, and f runs after these defaults so
     * it can override any of them.
     */
    private fun options(f: RuleModel.Options.() -> Unit) = RuleModel.Options().apply {
        specificContacts = ""; ignoredContacts = ""; specificTime = ""; delayMin = ""; delayMax = ""
        multiReply = RuleModel.Options.MultiReply(); f()
    }

    private fun rules(vararg r: RuleModel) { storage.configuredRules = r.toList() }

    private fun post(text: String, title: String = "Alice", pkg: String = "com.whatsapp", group: String? = null) {
        // Each reply is sent through this broadcast; FLAG_MUTABLE lets the sender fill in the
        // RemoteInput results.
        val intent = PendingIntent.getBroadcast(app, 0, Intent("reply"), PendingIntent.FLAG_MUTABLE)
        val action = NotificationCompat.Action.Builder(0, "Reply", intent)
            .addRemoteInput(RemoteInput.Builder("text").setAllowFreeFormInput(true).build()).build()
        // The action is added both directly and through WearableExtender, so it is present in both
        // places a receiver can look.
        val n = NotificationCompat.Builder(app, "msg").setContentTitle(title).setContentText(text)
            .addAction(action).extend(NotificationCompat.WearableExtender().addAction(action)).build()
        // Group posts set the group-conversation flag and the conversation-title extras; without
        // group, the post comes from a single contact named title.
        if (group != null) n.extras.apply { putBoolean("android.isGroupConversation", true); putString("android.conversationTitle", group) }
        service.onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0, 0, n, Process.myUserHandle(), 0L))
    }

    /**
     * Each send is a broadcast of the "reply" intent whose RemoteInput result under "text" is the
     * reply.
     */
    private fun replies() = shadowOf(app).broadcastIntents.filter { it.action == "reply" }
        .map { RemoteInput.getResultsFromIntent(it)!!.getCharSequence("text").toString() }

    /** Waits until [n] replies were sent, then a little longer so that an extra one would show. */
    private fun awaitReplies(n: Int, settleMs: Long = 200): List<String> {
        // settleMs leaves time for a reply that should not come, so the returned list holds
        // everything sent so far, not just the first n.
        TestApp.waitFor { replies().size >= n }
        Thread.sleep(settleMs); ShadowLooper.idleMainLooper()
        return replies()
    }

    @Test
    fun replyGoesThroughTheActionIntoHistoryCountersAndForegroundNotification() {
        service = Robolectric.buildService(NotificationReceiver::class.java, Intent(NotificationReceiver.ACTION_START_FOREGROUND_SERVICE))
            .create().startCommand(0, 1).get()
        // The incoming "hello" matches "Hello"; %first_name% becomes the title Alice, and
        // %message% becomes the received text.
        rules(rule("hello", "Hi %first_name%, you said %message%"))
        post("Hello")
        assertEquals(listOf("Hi Alice, you said Hello"), awaitReplies(1))
        // History entries read "<sender> > <reply>".
        assertEquals(listOf("Alice > Hi Alice, you said Hello"), ConversationDB.getInstance(app).getConversationValues(10))
        assertEquals(1, storage.restoreInt("total_replies", 0))
        assertEquals(0, storage.restoreInt("total_group_reply", 0))
        // The foreground notification, id 1, shows the latest history entry.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1).extras
        assertEquals("All Replies", shown.getString("android.title"))
        assertEquals("Alice > Hi Alice, you said Hello", shown.getCharSequence("android.text").toString())
    }


    @Test
    fun webServerRuleRepliesWithTheServersAnswer() {
        val server = ReplyServer.start()
        val empty = TestApp.emptyJsonServer()
        try {
            // Incoming "price, cost" with contains matches "What price?", so the text is split at
            // the comma into alternatives. Both header entries reach the server as separate
            // headers.
            rules(rule("price, cost", "") { match = "contains"; serverInfo = RuleModel.WebServerConfig().apply { serverUrl = server.url(); headers = listOf(mapOf("X-Key" to "k1", "Authorization" to "Bearer t")) } },
                rule("none", "") { serverInfo = RuleModel.WebServerConfig().apply { serverUrl = "http://127.0.0.1:${empty.address.port}/"; headers = listOf() } })
            // The empty-JSON server produces no reply for "none", so exactly one reply is sent.
            post("none")
            post("What price?")
            assertEquals(listOf("Server got: what price?"), awaitReplies(1))
            assertEquals("k1", server.lastHeaders().getFirst("X-Key"))
            assertEquals("Bearer t", server.lastHeaders().getFirst("Authorization"))
            // The request body must name Alice as the sender; the full body is the failure
            // message.
            assertTrue(server.requests()[0], server.requests()[0].contains("\"sender\":\"Alice\""))
        } finally { server.stop(); empty.stop(0) }
    }

    @Test
    fun specificAndIgnoredContactsAndHours() {
        // Hour rules are built from the current local hour: "$h-$h" covers now, and rule d's range
        // ends just before now, using 1-23 when h is 0.
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Contact lists ignore case and spaces around commas: "Bob, alice" selects Alice, and "Bob
        // , ALICE" ignores her.
        rules(rule("a", "specific") { options = options { specificContacts = "Bob, alice" } },
            rule("b", "ignored") { options = options { ignoredContacts = "Bob , ALICE" } },
            rule("c", "in hours") { options = options { specificTime = "$h-$h" } },
            rule("d", "out of hours") { options = options { specificTime = if (h == 0) "1-23" else "0-${h - 1}" } },
            rule("*", "fallback"))
        val expected = listOf("a" to "specific", "b" to "fallback", "c" to "in hours", "d" to "fallback")
        // Waiting for each reply before the next post fixes the order of the list.
        expected.forEachIndexed { i, (text, _) -> post(text); awaitReplies(i + 1, 0) }
        // Carol is not in rule a's list, so "a" falls through to "*". She is not ignored by rule
        // b, so b answers her.
        post("a", title = "Carol"); awaitReplies(5, 0)
        post("b", title = "Carol")
        assertEquals(expected.map { it.second } + listOf("fallback", "ignored"), awaitReplies(6))
    }

    @Test
    fun patternCatchAllStarRepliesNightHoursAndOptionsWithoutMultiReply() {
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        val zone = TimeZone.getDefault()
        try {
            // Shifts the default zone so that the local hour is 23. With utcHour 5, (23 - 5 + 24)
            // % 24 = 18 gives UTC+18 h, and 5 + 18 = 23.
            TimeZone.setDefault(SimpleTimeZone((23 - utcHour + 24) % 24 * 3_600_000, "H23"))
            rules(rule("*", "fallback") { match = "pattern"; sender = "contact"; options = options { ignoredContacts = "Bob" } },
                rule("*thanks*", "*Welcome*") { match = "pattern" },
                rule("night", "late") { options = options { specificTime = "22-6" } },
                rule("plain", "ok") { options = options { multiReply = null } })
            // "thanks!" gets the *thanks* rule even though the catch-all "*" comes first, and the
            // reply "*Welcome*" is sent as "Welcome". "other" falls to "*".
            listOf("thanks!", "night", "plain", "other").forEachIndexed { i, text -> post(text); awaitReplies(i + 1, 0) }
            // Bob is on the catch-all's ignore list, and the group post fails its contact-only
            // sender, so neither adds a reply.
            post("other", title = "Bob")
            post("other", group = "Team")
            assertEquals(listOf("Welcome", "late", "ok", "fallback"), awaitReplies(4))
        } finally { TimeZone.setDefault(zone) }
    }

    @Test
    fun groupAndContactRulesAnswerOnlyTheirSenders() {
        rules(rule("hi", "to group") { sender = "group" }, rule("hi", "to contact") { sender = "contact" })
        post("hi", group = "Team")
        awaitReplies(1)
        post("hi")
        assertEquals(listOf("to group", "to contact"), awaitReplies(2))
        // Both sends count toward total_replies, but only the group one counts toward
        // total_group_reply.
        assertEquals(2, storage.restoreInt("total_replies", 0))
        assertEquals(1, storage.restoreInt("total_group_reply", 0))
    }

    @Test
    fun appSwitchesStatusAccessAndSignInEachStopReplies() {
        rules(rule("hi", "Hi"))
        // While signed out, nothing is sent within a 1000 ms wait; signIn restores the user for
        // the rest of the test.
        Firebase.auth.signOut(); post("hi"); awaitReplies(1, 1000); TestApp.signIn()
        // Each of the next three posts is stopped by one switch: whatsApp off for com.whatsapp,
        // then status off, then listener access off.
        storage.currentSettings = SettingsModel().apply { whatsApp = false }
        post("hi", pkg = "com.whatsapp")
        storage.status = false; post("hi", pkg = "com.whatsapp.w4b"); storage.status = true
        grantAccess(false); post("hi", pkg = "com.whatsapp.w4b"); grantAccess(true)
        // With every switch back on, this is the only post so far that gets a reply.
        post("hi", pkg = "com.whatsapp.w4b")
        assertEquals(listOf("Hi"), awaitReplies(1))
        // A new SettingsModel with only whatsAppBusiness off re-enables com.whatsapp, so only that
        // post is answered.
        storage.currentSettings = SettingsModel().apply { whatsAppBusiness = false }
        post("hi", pkg = "com.whatsapp.w4b")
        post("hi", pkg = "com.whatsapp")
        assertEquals(listOf("Hi", "Hi"), awaitReplies(2))
    }

    @Test
    fun replacementTokensAndGreetingHours() {
        val tokens = "%name%|%first_name%|%last_name%|%message%"
        // %name% is the whole title, %first_name% its first word and %last_name% its last word; a
        // one-word name fills all three.
        assertEquals("Jane Ann Doe|Jane|Doe|hey", NewRuleFragment.replaceReplacementConstants(tokens, "Jane Ann Doe", "hey"))
        assertEquals("Cher|Cher|Cher|", NewRuleFragment.replaceReplacementConstants(tokens, "Cher", ""))
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        val zone = TimeZone.getDefault()
        try {
            mapOf(1 to "Good Morning", 12 to "Good Morning", 13 to "Good Afternoon", 16 to "Good Afternoon",
                17 to "Good Evening", 21 to "Good Evening", 22 to "Good Night", 23 to "Good Night", 0 to "Good Night").forEach { (hour, greeting) ->
                TimeZone.setDefault(SimpleTimeZone((hour - utcHour + 24) % 24 * 3_600_000, "H$hour"))
                assertEquals("$greeting!", NewRuleFragment.replaceReplacementConstants("%greeting%!", "", ""))
            }
        } finally { TimeZone.setDefault(zone) }
    }

    @Test
    fun allMultiRepliesFollowWithSummedDelaysAndRandomSendsOneWithSignature() {
        // With appendSignature on, every sent text ends in "\r\n\r\n" followed by the signature.
        storage.appendSignature = true
        storage.signature = "Sig"
        // Rule hi sends R, then M1 and M2 with 2 s between each; rule yo is random and sends just
        // one of R2, X and Y.
        rules(rule("hi", "R") { options = options { multiReply.replies = mutableListOf("M1", "M2"); multiReply.delayMin = "2"; multiReply.delayMax = "2" } },
            rule("yo", "R2") { options = options { multiReply.replies = mutableListOf("X", "Y"); multiReply.random = true } })
        post("hi")
        assertEquals(listOf("R\r\n\r\nSig"), awaitReplies(1))
        // The delays add up: M1 is due at 2000 ms, so it is still missing at 1900 ms and sent by
        // 2000 ms; M2 follows at 4000 ms.
        ShadowLooper.idleMainLooper(1900, MILLISECONDS)
        assertEquals(1, replies().size)
        ShadowLooper.idleMainLooper(100, MILLISECONDS)
        assertEquals(2, replies().size)
        ShadowLooper.idleMainLooper(2000, MILLISECONDS)
        assertEquals(listOf("R", "M1", "M2").map { "$it\r\n\r\nSig" }, replies())
        assertEquals(listOf("Alice > R", "Alice > M1", "Alice > M2"), ConversationDB.getInstance(app).getConversationValues(10))
        post("yo")
        // Three earlier replies plus one; the 300 ms settle shows that no second random reply
        // follows.
        val random = awaitReplies(4, 300).drop(3)
        assertEquals(1, random.size)
        assertTrue(random[0] in listOf("R2", "X", "Y").map { "$it\r\n\r\nSig" })
    }

    @Test
    fun historyGivesTheLastNOldestFirst() {
        val db = ConversationDB.getInstance(app)
        (1..5).forEach { db.writableDatabase.insert("Messages", null, ContentValues().apply { put("user", "u$it"); put("message", "m$it"); put("time", it) }) }
        // The three latest by time come back oldest first.
        assertEquals(listOf("u3 > m3", "u4 > m4", "u5 > m5"), db.getConversationValues(3))
    }

    @Test
    fun ruleListUpdatesAndDeletesByIdWithoutNulls() {
        val a = rule("a", "1"); val b = rule("b", "2")
        // The null entry is dropped when the list is read back.
        storage.configuredRules = listOf(a, null, b)
        // Update and delete both match by id alone; the delete argument carries nothing but a's
        // id.
        storage.updateConfiguredRuleToList(rule("b", "new") { id = b.id })
        storage.deleteConfiguredRuleToList(RuleModel().apply { id = a.id })
        assertEquals(listOf(b.id to "new"), storage.configuredRules.map { it.id to it.reply })
    }
}
