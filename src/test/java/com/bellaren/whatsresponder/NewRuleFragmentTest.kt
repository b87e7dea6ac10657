/*
 * Fills in the NewRuleFragment form inside AddRuleActivity through its views and checks what
 * saving does. The tests cover a rule stored both in LocalStorage and under rules/<uid>/<id> on
 * the server, validation messages, duplicate refusal, update in place, replacement tokens and the
 * extra-reply rows. Helpers wrap all view access: open builds the activity and finds the
 * fragment's root view, click idles the main looper after each tap, and pick answers a launched
 * picker activity with a result intent. serverRule reads a saved rule back from the database for
 * comparison.
 */
package com.bellaren.whatsresponder

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bellaren.whatsresponder.activity.AddRuleActivity
import com.bellaren.whatsresponder.activity.NewRuleFragment
import com.bellaren.whatsresponder.model.RuleModel
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.gson.GsonBuilder
import com.nbsp.materialfilepicker.ui.FilePickerActivity
import com.wafflecopter.multicontactpicker.ContactResult
import com.wafflecopter.multicontactpicker.MultiContactPickerActivity
import com.wafflecopter.multicontactpicker.PhoneNumber
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NewRuleFragmentTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val json = GsonBuilder().disableHtmlEscaping().create()
    private lateinit var activity: AddRuleActivity
    /**
     * Root view of the NewRuleFragment from the latest open(); every helper below looks up ids
     * inside it.
     */
    private lateinit var form: View

    @Before
    fun setUp() {
        TestApp.start()
        // Drains work queued by TestApp.start() before signing in.
        ShadowLooper.idleMainLooper()
        TestApp.signIn()
        // Granted up front so the contact and file pickers start without a permission request; the
        // last test denies storage again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun open(intent: Intent? = null) {
        // A null intent opens an empty form; an intent with a "rule" extra opens that rule for
        // editing.
        activity = Robolectric.buildActivity(AddRuleActivity::class.java, intent).setup().get()
        form = activity.supportFragmentManager.fragments.first { it is NewRuleFragment }.requireView()
    }

    /**
     * Idling after each tap lets the work the tap posted run before the next step.
     */
    private fun click(id: Int) = form.findViewById<View>(id).performClick().also { ShadowLooper.idleMainLooper() }
    private fun type(id: Int, text: String) = form.findViewById<EditText>(id).setText(text)
    private fun text(id: Int) = form.findViewById<TextView>(id).text.toString()
    /**
     * getChildAt counts laid-out rows of the RecyclerView, so index is the on-screen position.
     */
    private fun row(list: Int, index: Int, field: Int) = form.findViewById<RecyclerView>(list).getChildAt(index).findViewById<EditText>(field)

    /** Opens the picker behind the button and answers it as the picker would. */
    private fun pick(button: Int, picker: Class<*>, result: Intent) {
        click(button)
        // Pops the activity the tap launched for a result and checks that it is the expected
        // picker before answering it.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(picker.name, request.component!!.className)
        // receiveResult matches the request intent to its request code and delivers RESULT_OK with
        // the result to the activity.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result)
    }

    /**
     * Each number doubles as the contact's display name, placed under the "extra_result_selection"
     * key that the form reads.
     */
    private fun contacts(vararg numbers: String) =
        Intent().putExtra("extra_result_selection", ArrayList(numbers.map { ContactResult(it, listOf(PhoneNumber(it))) }))

    /**
     * A single read with no polling. It returns null if nothing is stored at rules/<uid>/<id> or
     * if the callback has not run after the one idle.
     */
    private fun serverRule(id: Long): RuleModel? {
        var rule: RuleModel? = null
        Firebase.database.reference.child("rules/${Firebase.auth.currentUser!!.uid}/$id").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { rule = snapshot.getValue(RuleModel::class.java) }
            override fun onCancelled(error: DatabaseError) {}
        })
        ShadowLooper.idleMainLooper()
        return rule
    }

    @Test
    fun savesTheRuleWithItsOptionsOnTheServerAndLocally() {
        open()
        type(R.id.txtincoming, "Price")
        type(R.id.txtresponse, "See our site")
        // Match "contains" and sender "contact" appear as the match and sender fields of the saved
        // JSON.
        click(R.id.radiocontains)
        click(R.id.radiocontact)
        // Picked numbers are stored quoted and comma-joined: "111" and "222" become "'111',
        // '222'".
        pick(R.id.contactPicker, MultiContactPickerActivity::class.java, contacts("111", "222"))
        pick(R.id.ignoreContactPicker, MultiContactPickerActivity::class.java, contacts("333"))
        click(R.id.specificTimeCB)
        type(R.id.specificTimeET, "9-17")
        type(R.id.delayMinET, "1")
        type(R.id.delayMaxET, "3")
        val plus = form.findViewById<View>(R.id.plusReplyBtn)
        // The plus button shows in random mode and hides for a single reply.
        click(R.id.rb_random_reply)
        assertEquals(View.VISIBLE, plus.visibility)
        click(R.id.rb_single_reply)
        assertEquals(View.GONE, plus.visibility)
        click(R.id.rb_all_reply)
        // Three plus taps and one minus leave two reply rows, which are filled in below;
        // all-replies mode saves random as false.
        repeat(3) { click(R.id.plusReplyBtn) }
        click(R.id.minusReplyBtn)
        row(R.id.multiRepliesRecycler, 0, R.id.itemValue).setText("More")
        row(R.id.multiRepliesRecycler, 1, R.id.itemValue).setText("Even more")
        type(R.id.multiDelayMinET, "2")
        type(R.id.multiDelayMaxET, "4")
        click(R.id.cbCustomServer)
        type(R.id.eTserverUrl, "http://127.0.0.1/reply")
        // Header row 0 exists without a plus tap. Headers save as a list of one-entry maps, here
        // {"X-Token":"abc"}.
        row(R.id.recyclerHeaderRows, 0, R.id.itemKey).setText("X-Token")
        row(R.id.recyclerHeaderRows, 0, R.id.itemValue).setText("abc")
        click(R.id.btnaddrule)

        assertEquals("Rule saved", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        val saved = LocalStorage(app).configuredRules.single()
        // The server copy must serialise exactly like the local one, id included.
        assertEquals(json.toJson(saved), json.toJson(serverRule(saved.id)))
        // The generated id is cut out because the test does not fix it. The rest of the JSON pins
        // every other field, including the empty basic-auth strings and the dialog-flow defaults.
        assertEquals(
            """{"incoming":"Price","reply":"See our site","match":"contains","sender":"contact","enabled":true,"dialogFlowFileLocalPath":"","dialogFlowEnabled":false,""" +
                """"serverInfo":{"serverUrl":"http://127.0.0.1/reply","basicAuthUsername":"","basicAuthPassword":"","headers":[{"X-Token":"abc"}]},""" +
                """"options":{"specificContacts":"'111', '222'","ignoredContacts":"'333'","specificTime":"9-17","delayMax":"3","delayMin":"1",""" +
                """"multiReply":{"replies":["More","Even more"],"random":false,"delayMin":"2","delayMax":"4"}}}""",
            json.toJson(saved).replace(""""id":${saved.id},""", ""),
        )
    }

    @Test
    fun refusesIncompleteAndDuplicateRulesButUpdatesOneInPlace() {
        val stored = RuleModel().apply { id = 7; incoming = "Hi"; reply = "Hello"; sender = "contact" }
        LocalStorage(app).configuredRules = listOf(stored)
        open()
        // Validation goes one field at a time: with both fields empty, only incoming gets the
        // error, and the reply error appears on the next try.
        click(R.id.btnaddrule)
        assertEquals("Field is required", form.findViewById<EditText>(R.id.txtincoming).error)
        type(R.id.txtincoming, "HI")
        click(R.id.btnaddrule)
        assertEquals("Field is required", form.findViewById<EditText>(R.id.txtresponse).error)
        type(R.id.txtresponse, "hello")
        click(R.id.radiocontact)
        // "HI"/"hello" with the same sender as the stored "Hi"/"Hello" is refused, so the
        // duplicate check ignores case.
        click(R.id.btnaddrule)
        assertEquals("Another rule with same configuration exists", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        type(R.id.txtresponse, "")
        // With dialog flow on, an empty reply is allowed, but saving needs a JSON file.
        click(R.id.cbDialogFlow)
        click(R.id.btnaddrule)
        assertEquals("Dialog Flow Json File Required", ShadowToast.getTextOfLatestToast())
        val agent = File.createTempFile("agent", ".json").apply { deleteOnExit() }
        // The picker returns the file's full path, while the form shows only its name.
        pick(R.id.btnDialogFlowImport, FilePickerActivity::class.java, Intent().putExtra("result_file_path", agent.path))
        assertEquals(agent.name, text(R.id.file_name_tv))
        click(R.id.btnaddrule)
        assertEquals("Rule saved", ShadowToast.getTextOfLatestToast())
        // The new rule is appended after the stored one and keeps the upper-case incoming and the
        // full file path.
        val bot = LocalStorage(app).configuredRules.last()
        assertEquals(listOf("HI", "", true, agent.path), listOf(bot.incoming, bot.reply, bot.dialogFlowEnabled, bot.dialogFlowFileLocalPath))

        // Editing passes the stored rule in the "rule" extra, and the button then reads Update
        // Rule.
        open(Intent().putExtra("rule", stored))
        assertEquals("Update Rule", form.findViewById<Button>(R.id.btnaddrule).text.toString())
        type(R.id.txtresponse, "Hello again")
        click(R.id.btnaddrule)
        assertTrue(activity.isFinishing)
        // The update replaces rule 7 in place: the list keeps its order and length, and the
        // dialog-flow rule is left as it was.
        assertEquals(listOf(7L to "Hello again", bot.id to ""), LocalStorage(app).configuredRules.map { it.id to it.reply })
        assertEquals("Hello again", serverRule(7)!!.reply)
    }

    @Test
    fun replacementTokensGoIntoTheReplyOrTheFocusedExtraReply() {
        open()
        type(R.id.txtresponse, "Hi ")
        // Each tap on the token button opens a list dialog. Item 1 inserts %first_name% and item 4
        // inserts %greeting%, both at the end of the reply.
        click(R.id.addReplacementBtn)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        click(R.id.addReplacementBtn)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4)
        assertEquals("Hi %first_name%%greeting%", text(R.id.txtresponse))
        // Picking %greeting% also shows a dialog with the greeting_info text.
        assertEquals(activity.getString(R.string.greeting_info), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        click(R.id.rb_all_reply)
        click(R.id.plusReplyBtn)
        val extra = row(R.id.multiRepliesRecycler, 0, R.id.itemValue)
        // With an extra-reply row focused, the token goes into that row and the main reply stays
        // unchanged.
        extra.requestFocus()
        click(R.id.addReplacementBtn)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3)
        assertEquals("%message%", extra.text.toString())
        assertEquals("Hi %first_name%%greeting%", text(R.id.txtresponse))
    }

    @Test
    fun deletingAReplyKeepsTheOtherRowsOnTheirOwnReplies() {
        open()
        click(R.id.rb_all_reply)
        repeat(3) { click(R.id.plusReplyBtn) }
        val rows = form.findViewById<RecyclerView>(R.id.multiRepliesRecycler)
        // Rows a, b and c get the texts "0", "1" and "2".
        val (a, b, c) = (0..2).map { rows.getChildAt(it).apply { findViewById<EditText>(R.id.itemValue).setText("$it") } }
        // Deleting a shifts b and c up. b is then edited and c deleted, which must remove c's own
        // "2" and keep b's edit, leaving ["B"].
        a.findViewById<View>(R.id.itemDelete).performClick()
        b.findViewById<EditText>(R.id.itemValue).setText("B")
        c.findViewById<View>(R.id.itemDelete).performClick()
        assertEquals(listOf("B"), (activity.supportFragmentManager.fragments.first { it is NewRuleFragment } as NewRuleFragment).multiReplies)
    }

    @Test
    fun contactsWithoutANumberAreSkippedAndACancelledPermissionRequestIsIgnored() {
        open()
        // Ann has no numbers and is dropped, so only Bo's number is kept, in both lists.
        val picked = Intent().putExtra("extra_result_selection", arrayListOf(ContactResult("Ann", listOf()), ContactResult("Bo", listOf(PhoneNumber("111")))))
        pick(R.id.contactPicker, MultiContactPickerActivity::class.java, picked)
        pick(R.id.ignoreContactPicker, MultiContactPickerActivity::class.java, picked)
        assertEquals(listOf("'111'", "'111'"), listOf(text(R.id.contactsEditText), text(R.id.ignoreContactsEditText)))
        // With storage denied, the import tap starts a permission request as an activity for
        // result.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        click(R.id.btnDialogFlowImport)
        // Cancelling with no data must be ignored: no picker or other activity follows.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
    }
}
