package com.bellaren.whatsresponder

import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.bellaren.whatsresponder.activity.SimulatorActivity
import com.bellaren.whatsresponder.model.RuleModel
import com.bellaren.whatsresponder.model.RuleModel.Options.MultiReply
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubserver.ReplyServer
import java.io.File
import java.security.KeyPairGenerator
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class SimulatorActivityTest {
    private var ids = 0L
    private val storage get() = LocalStorage(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() = TestApp.start()

    private fun rule(incoming: String, reply: String, match: String = "exact", more: RuleModel.() -> Unit = {}) =
        RuleModel().apply { id = ++ids; this.incoming = incoming; this.reply = reply; this.match = match; more() }

    private fun simulator(vararg rules: RuleModel): SimulatorActivity {
        storage.configuredRules = rules.toList()
        return Robolectric.buildActivity(SimulatorActivity::class.java).setup().get()
    }

    private fun SimulatorActivity.press(button: Int, text: String = ""): TextView {
        findViewById<EditText>(R.id.txtincoming).setText(text)
        (findViewById<EditText>(R.id.txtincoming).parent as ViewGroup).getChildAt(button).performClick()
        return findViewById(R.id.txtresponse)
    }

    /** Every reply shown for the text, with the second it appeared at. */
    private fun SimulatorActivity.replies(text: String): List<String> {
        val shown = mutableListOf<String>()
        val start = SystemClock.uptimeMillis()
        val view = findViewById<TextView>(R.id.txtresponse)
        val watcher = view.doAfterTextChanged { if (!it.isNullOrEmpty()) shown += "${(SystemClock.uptimeMillis() - start) / 1000}s ${it.trim()}" }
        press(1, text)
        shadowOf(Looper.getMainLooper()).runToEndOfTasks()
        view.removeTextChangedListener(watcher)
        return shown
    }

    @Test
    fun eachMatchModeAnswersAndTheCatchAllOnlyWhenNothingElseDid() {
        val sim = simulator(
            rule("*", "catch-all"),
            rule("hello, hi", "exact"),
            rule("hi", "disabled") { enabled = false },
            rule("hi", "group only") { sender = "group" },
            rule("price", "contains", "contains"),
            rule("*love*//morning*//*bye", "pattern", "pattern"),
            rule("*thanks*", "*Welcome*", "pattern"),
            rule("(where|when) .*\\?", "expert", "expert_pattern"),
        )
        mapOf(
            "Hi" to "exact", "hi there" to "catch-all", "what PRICE today" to "contains",
            "I love it" to "pattern", "thanks a lot" to "Welcome", "Morning all" to "pattern", "ok bye" to "pattern", "bye now" to "catch-all",
            "where are you?" to "expert", "where are you" to "catch-all",
        ).forEach { (text, reply) -> assertEquals(text, listOf("0s $reply"), sim.replies(text)) }
        assertEquals("", sim.press(2).text.toString())
        assertEquals("", sim.findViewById<EditText>(R.id.txtincoming).text.toString())
        val onlyBob = RuleModel.Options().apply { specificContacts = "Bob" }
        assertEquals(listOf<String>(), simulator(rule("*", "off") { enabled = false }, rule("*", "Bob's") { options = onlyBob }).replies("hi"))
    }

    @Test
    fun repliesAreDelayedMultipliedRandomisedAndSigned() {
        fun options(delay: String?, replies: List<String>, random: Boolean, multiDelay: String?) = RuleModel.Options().apply {
            delayMin = delay; delayMax = delay
            multiReply = MultiReply().also { it.replies = replies.toMutableList(); it.random = random; it.delayMin = multiDelay; it.delayMax = multiDelay }
        }
        val sim = simulator(
            rule("multi", "first") { options = options("1", listOf("a", "b"), false, "2") },
            rule("random", "main") { options = options(null, listOf("x", "y"), true, null) },
            rule("signed", "reply"),
            rule("plain", "ok") { options = RuleModel.Options() },
        )
        storage.signature = "By me"
        assertEquals(listOf("1s first", "2s a", "4s b"), sim.replies("multi"))
        val random = sim.replies("random")
        assertTrue(random.toString(), random.size == 1 && random[0] in listOf("0s x", "0s y", "0s main"))
        assertEquals(listOf("0s reply"), sim.replies("signed"))
        assertEquals(listOf("0s ok"), sim.replies("plain"))
        storage.appendSignature = true
        assertEquals(listOf("0s reply\r\n\r\nBy me"), sim.replies("signed"))
    }

    @Test
    fun webServerAndDialogFlowRulesAnswerThroughTheirServices() {
        val server = ReplyServer.start()
        try {
            val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair().private
            val pem = "-----BEGIN PRIVATE KEY-----\n${Base64.getMimeEncoder().encodeToString(key.encoded)}\n-----END PRIVATE KEY-----\n"
            val agent = File.createTempFile("agent", ".json").apply {
                deleteOnExit()
                writeText(JSONObject(mapOf(
                    "type" to "service_account", "project_id" to "agent", "private_key_id" to "k1", "private_key" to pem,
                    "client_email" to "bot@agent.iam.gserviceaccount.com", "client_id" to "1", "token_uri" to "http://127.0.0.1:1/",
                    // A universe other than googleapis.com makes the client refuse the call before it opens a channel.
                    "universe_domain" to "example.invalid",
                )).toString())
            }
            val empty = TestApp.emptyJsonServer()
            val sim = simulator(
                rule("srv", "", "contains") { serverInfo = RuleModel.WebServerConfig().apply { serverUrl = server.url(); headers = mutableListOf(mapOf("X-Token" to "abc", "Authorization" to "Bearer t")) } },
                rule("none", "") { serverInfo = RuleModel.WebServerConfig().apply { serverUrl = "http://127.0.0.1:${empty.address.port}/"; headers = listOf() } },
                rule("bot", "") { dialogFlowEnabled = true; dialogFlowFileLocalPath = agent.path },
            )
            sim.press(1, "none")
            val view = sim.press(1, "my SRV")
            TestApp.waitFor { view.text.isNotEmpty() }
            empty.stop(0)
            assertEquals("Server got: my srv", view.text.toString())
            assertEquals("abc", server.lastHeaders().getFirst("X-Token"))
            assertEquals("Bearer t", server.lastHeaders().getFirst("Authorization"))
            sim.press(1, "bot")
            TestApp.waitFor { ShadowToast.getTextOfLatestToast() != null }
            assertTrue(ShadowToast.getTextOfLatestToast().toString(), ShadowToast.getTextOfLatestToast().contains("universe domain"))
            assertEquals("", view.text.toString())
        } finally {
            server.stop()
        }
    }
}
