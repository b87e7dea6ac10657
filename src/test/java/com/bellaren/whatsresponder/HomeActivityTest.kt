/*
 * Tests HomeActivity under Robolectric with a signed-in Firebase user. Each test seeds rules in
 * LocalStorage, launches the screen and polls until the list, which fills in asynchronously, shows
 * what is expected. The tests cover the empty state, the per-rule switch, the Edit / Delete
 * selector with its row shifts, and a load that ends after the screen is destroyed. They also
 * cover the status switch with and without notification access, the failed messaging token request
 * and the menu.
 */
package com.bellaren.whatsresponder

import android.app.Activity
import android.content.ComponentName
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.bellaren.whatsresponder.activity.AddRuleActivity
import com.bellaren.whatsresponder.activity.DirectMessageActivity
import com.bellaren.whatsresponder.activity.HomeActivity
import com.bellaren.whatsresponder.activity.SettingsActivity
import com.bellaren.whatsresponder.activity.ui.home.HomeFragment
import com.bellaren.whatsresponder.model.RuleModel
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<HomeActivity>
    private val home get() = controller.get()

    @Before
    fun setUp() {
        TestApp.start()
        // Rule and token paths are keyed by the signed-in user's uid, so a user must exist before
        // launch.
        TestApp.signIn()
    }

    private fun rule(id: Long, match: String, sender: String, enabled: Boolean = true) =
        RuleModel().apply { this.id = id; incoming = "in$id"; reply = "re$id"; this.match = match; this.sender = sender; this.enabled = enabled }

    private fun launch(vararg rules: RuleModel): HomeActivity {
        // Rules are stored before the activity is built, so its first load already reads them.
        LocalStorage(app).setConfiguredRules(rules.toList())
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        return home
    }

    private fun <T : Any> await(get: () -> T?): T {
        // Runs up to 250 rounds, each idling the main looper 16 ms and sleeping 20 ms, which gives
        // async work at least five seconds of real time. The first non-null result is returned; if
        // the final get() is still null, !! throws and the test fails.
        repeat(250) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            get()?.let { return it }
            Thread.sleep(20)
        }
        return get()!!
    }

    /** The rule rows once the list shows count of them. */
    private fun rows(count: Int): List<View> = await {
        // Only rows laid out as children are counted, so the list must be tall enough to hold them
        // all; the list must also be visible.
        val list = home.findViewById<RecyclerView>(R.id.listrules)
        (0 until list.childCount).map { list.getChildAt(it) }.takeIf { it.size == count && list.visibility == View.VISIBLE }
    }

    private fun texts(row: View) = listOf(R.id.txtincoming, R.id.txtreply, R.id.txtrule, R.id.txtsender).map { row.findViewById<TextView>(it).text.toString() }

    private fun nextStarted(from: Activity) = shadowOf(from).nextStartedActivity

    @Test
    fun emptyListShowsHintAndImageBothOpeningAddRuleThenStoredRulesAreListed() {
        launch()
        await { home.findViewById<View>(R.id.listrules).takeIf { it.visibility == View.GONE } }
        assertTrue(home.findViewById<View>(R.id.txt_hint).visibility == View.VISIBLE && home.findViewById<View>(R.id.noDataIV).visibility == View.VISIBLE)
        for (add in listOf(R.id.fab, R.id.noDataIV)) {
            home.findViewById<View>(add).performClick()
            assertEquals(AddRuleActivity::class.java.name, nextStarted(home).component!!.className)
        }
        LocalStorage(app).setConfiguredRules(listOf(rule(1, "exact", "contact"), rule(2, "contains", "group")))
        // Pause and resume make the fragment read the stored rules again.
        controller.pause().resume()
        val rows = rows(2)
        // A match of "exact" reads Exact match and "contains" reads Similarity match; a sender of
        // "contact" reads Individuals and "group" reads Groups.
        assertEquals(listOf("in1", "re1", "Rule: Exact match", "Sender: Individuals"), texts(rows[0]))
        assertEquals(listOf("in2", "re2", "Rule: Similarity match", "Sender: Groups"), texts(rows[1]))
        assertTrue(home.findViewById<View>(R.id.txt_hint).visibility == View.GONE && home.findViewById<View>(R.id.noDataIV).visibility == View.GONE)
    }

    @Test
    fun rowSwitchStoresEnabledAndFadesTheCard() {
        launch(rule(1, "exact", "both"), rule(2, "exact", "both", enabled = false))
        val rows = rows(2)
        // An enabled rule's card is fully opaque, and a disabled one is at 0.4.
        assertEquals(listOf(1f, .4f), rows.map { it.findViewById<View>(R.id.itemRuleCard).alpha })
        assertFalse(rows[1].findViewById<SwitchCompat>(R.id.togglerule).isChecked)
        for (on in listOf(false, true)) {
            // Each click flips only the first rule, whose stored enabled goes false then true. The
            // second rule stays false, and the card alpha follows the first rule.
            rows[0].findViewById<View>(R.id.togglerule).performClick()
            assertEquals(listOf(on, false), LocalStorage(app).configuredRules.map { it.enabled })
            assertEquals(if (on) 1f else .4f, rows[0].findViewById<View>(R.id.itemRuleCard).alpha)
        }
    }

    /**
     * A long click on a row opens a selector with Edit and Delete; item 0 edits and item 1
     * deletes.
     */
    private fun choose(row: View, choice: Int) {
        row.findViewById<View>(R.id.relay_rule).performLongClick()
        val selector = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf("Edit", "Delete"), shadowOf(selector).items.map { it.toString() })
        shadowOf(selector).clickOnItem(choice)
    }

    /**
     * The tall screen qualifier lets all three rows be laid out at once, which rows(3) needs.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    fun editAndDeleteFromTheSelectorThenTapOpensTheRule() {
        val uid = Firebase.auth.currentUser!!.uid
        val rules = listOf(rule(1, "exact", "both"), rule(2, "exact", "both"), rule(3, "exact", "both"))
        // The rules are also written to the database under rules/uid/id, so the deletes can be
        // checked there.
        rules.forEach { Firebase.database.reference.child("rules/$uid/${it.id}").setValue(it) }
        launch(*rules.toTypedArray())
        choose(rows(3)[0], 0)
        // Edit starts a screen whose rule extra is the chosen rule, id 1.
        assertEquals(1L, (nextStarted(home).getSerializableExtra("rule") as RuleModel).id)
        // Deletes rule 1, leaving two rows.
        choose(rows(3)[0], 1)
        // The row below now sits one place higher than when it was bound.
        choose(rows(2)[0], 1)
        // After both deletes, only key 3 remains under rules/uid as standInDbNode reads it, and
        // only id 3 remains in LocalStorage.
        assertEquals(listOf("3"), standInDbNode("rules/$uid")!!.children.map { it.key })
        assertEquals(listOf(3L), LocalStorage(app).configuredRules.map { it.id })
        val row = rows(1).single()
        assertEquals("in3", texts(row)[0])
        // A plain tap, unlike the long click, opens AddRuleActivity directly with that row's rule.
        row.findViewById<View>(R.id.relay_rule).performClick()
        val edit = nextStarted(home)
        assertEquals(AddRuleActivity::class.java.name to 3L, edit.component!!.className to (edit.getSerializableExtra("rule") as RuleModel).id)
    }

    @Test
    fun deleteChosenAfterTheListReloadedRemovesThatRule() {
        launch(rule(1, "exact", "both"), rule(2, "exact", "both"))
        // Opens the selector on rule 1 before the list reloads.
        rows(2)[0].findViewById<View>(R.id.relay_rule).performLongClick()
        LocalStorage(app).setConfiguredRules(listOf(rule(1, "exact", "both"), rule(2, "exact", "group")))
        controller.pause().resume()
        // Waits until the reload shows the changed sender of rule 2, so the delete below runs
        // against reloaded rows.
        await { rows(2)[1].takeIf { texts(it)[3] == "Sender: Groups" } }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        // Delete chosen in the older selector still removes rule 1, the rule that was
        // long-clicked, leaving rule 2.
        assertEquals("in2", texts(rows(1).single())[0])
        assertEquals(listOf(2L), LocalStorage(app).configuredRules.map { it.id })
    }

    @Test
    fun rulesLoadedAfterTheScreenClosedDoNotCrashIt() {
        launch(rule(1, "exact", "both"))
        val fragment = home.supportFragmentManager.findFragmentById(R.id.homeContainer) as HomeFragment
        val gate = CountDownLatch(1)
        // getConfiguredRules blocks until the gate opens, so the load started on resume is still
        // running when the activity is destroyed.
        fragment.lStorage = object : LocalStorage(app) { override fun getConfiguredRules() = gate.await().let { super.getConfiguredRules() } }
        controller.pause().resume().pause().stop().destroy()
        gate.countDown()
        // Has no assertion: the test fails only if delivering the late result throws.
        repeat(10) { Thread.sleep(30); ShadowLooper.idleMainLooper() }
    }

    @Test
    fun statusSwitchStoresStatusStartsOrStopsForegroundAndAsksForMissingAccess() {
        launch()
        val switch = home.findViewById<View>(R.id.switchStatus)
        // Three rounds of switch state and access: on without access, off with access, then on
        // with access.
        for ((on, access) in listOf(true to false, false to true, true to true)) {
            // Listing NotificationReceiver's component in enabled_notification_listeners grants it
            // notification listener access.
            if (access) Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", ComponentName(app, NotificationReceiver::class.java).flattenToString())
            // Cleared so that nextStartedService is the one this click started.
            shadowOf(app).clearStartedServices()
            switch.performClick()
            assertEquals(on, LocalStorage(app).status)
            val service = shadowOf(app).nextStartedService
            assertEquals(NotificationReceiver::class.java.name, service.component!!.className)
            assertEquals(if (on) NotificationReceiver.ACTION_START_FOREGROUND_SERVICE else NotificationReceiver.ACTION_STOP_FOREGROUND_SERVICE, service.action)
            // Only the round that turns on without access opens the listener settings.
            assertEquals(if (on && !access) Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS else null, nextStarted(home)?.action)
        }
    }

    @Test
    fun withoutPlayServicesTheTokenRequestFailsAndNoTokenIsSaved() {
        launch()
        // Without Play Services under Robolectric the token request fails, and HomeFragment logs
        // the failure under its TAG.
        val failure = await { ShadowLog.getLogsForTag(HomeFragment.TAG).firstOrNull { it.msg == "fcm: getInstanceId failed" } }
        assertEquals("MISSING_INSTANCEID_SERVICE", failure.throwable.message)
        // No token is written for the user, and the failure does not close the screen.
        assertNull(standInDbNode("tokens/" + Firebase.auth.currentUser!!.uid))
        assertFalse(home.isFinishing)
    }

    @Test
    fun menuOpensSettingsAndDirectMessageAndShowsTheDonationDialog() {
        launch()
        shadowOf(home).clickMenuItem(R.id.action_settings)
        assertEquals(SettingsActivity::class.java.name, nextStarted(home).component!!.className)
        shadowOf(home).clickMenuItem(R.id.action_direct_message)
        assertEquals(DirectMessageActivity::class.java.name, nextStarted(home).component!!.className)
        shadowOf(home).clickMenuItem(R.id.action_donate)
        // The donation item shows a bottom sheet that holds the amount field.
        val donation = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(donation.isShowing && donation.findViewById<View>(R.id.editText) != null)
    }
}
