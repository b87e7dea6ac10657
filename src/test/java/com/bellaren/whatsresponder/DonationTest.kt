/*
 * Checks the donation dialog opened from the home menu under Robolectric. The tests cover the
 * remark shown for typed amounts and the link opened with the amount formatted to two decimals.
 * The UPI path runs from a failed app search through a successful transaction to the record saved
 * in the Firebase database. The last test posts payment info through FirebaseServer and checks
 * what TestApp.templatesServer received.
 */
package com.bellaren.whatsresponder

import android.app.Dialog
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import android.view.View
import com.bellaren.whatsresponder.service.FirebaseServer
import com.bellaren.whatsresponder.service.userId
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.shreyaspatil.EasyUpiPayment.EasyUpiPayment
import com.shreyaspatil.EasyUpiPayment.model.TransactionDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DonationTest {
    private lateinit var dialog: Dialog

    @Before
    fun setUp() = TestApp.start()

    /**
     * Keeps the activity that homeMenu(R.id.action_donate) returns first, to read the intents it
     * starts, and takes the latest dialog as the donation one.
     */
    private fun open() = homeMenu(R.id.action_donate).first.also { dialog = ShadowDialog.getLatestDialog() }
    private fun amount(text: String) = dialog.findViewById<EditText>(R.id.editText).setText(text)
    private fun click(id: Int) { dialog.findViewById<View>(id).performClick(); ShadowLooper.idleMainLooper() }
    private fun alert() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun paypalOpensTheLinkWithTheAmount() {
        val home = open()
        amount("25")
        assertEquals("Thanks Dude!!", dialog.findViewById<TextView>(R.id.remark).text.toString())
        click(R.id.rbPaypal)
        click(R.id.donateBtn)
        val browse = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        // The amount 25 is sent as "25.00".
        assertEquals(AppCache.paypalLink + "25.00", browse.dataString)
        assertFalse(dialog.isShowing)
    }

    /**
     * Runs the same flow under a German locale, whose number format uses a comma, to show the link
     * still gets "25.00".
     */
    @Test
    @Config(qualifiers = "de")
    fun aCommaLocaleStillSendsTheAmountWithAPoint() = paypalOpensTheLinkWithTheAmount()

    @Test
    fun remarksBlankAmountAndUpiPaymentRecordedInTheDatabase() {
        val home = open()
        // Pairs of typed amount and expected remark; "2" gets no remark at all.
        for ((text, remark) in listOf("7" to "Good!!", "15" to "Awesome!!", "70" to "Way to go!!", "500" to "Thanks for your valuable donation", "2" to "")) {
            amount(text)
            assertEquals(remark, dialog.findViewById<TextView>(R.id.remark).text.toString())
        }
        amount("")
        click(R.id.rbPaypal)
        click(R.id.donateBtn)
        // With a blank amount, the donate click starts nothing and the dialog stays open.
        assertNull(shadowOf(home).nextStartedActivity)
        assertTrue(dialog.isShowing)
        amount("7.5")
        click(R.id.rbUpi)
        click(R.id.donateBtn)
        // No UPI app is installed, so an alert says so and the dialog closes.
        assertEquals("No UPI App found", alert())
        assertFalse(dialog.isShowing)

        // Reporting SUCCESS for the last started payment drives the success callback; the
        // thank-you alert appears once it has run.
        EasyUpiPayment.lastStarted!!.reportTransaction(TransactionDetails("txn1", "SUCCESS"))
        TestApp.waitFor { alert() == "Thank you for the Donation" }
        var saved: Map<*, *>? = null
        Firebase.database.reference.child("payments/$userId").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { saved = snapshot.getValue(Map::class.java) }
            override fun onCancelled(error: DatabaseError) {}
        })
        ShadowLooper.idleMainLooper()
        // The record sits at payments/userId with the amount to two decimals, so 7.5 becomes
        // "7.50".
        assertEquals(mapOf("uid" to userId, "transactionId" to "txn1", "amount" to "7.50"), saved)
        assertEquals("Thank you for the Donation", alert())
    }

    @Test
    fun paymentPostedToTheServer() {
        val answer = FirebaseServer.savePaymentInfo("pay-9", "user-9", "12.50")
        // The status is read from the JSON object that the call returns.
        assertEquals(200, answer.getInt("status"))
        assertTrue(mapOf("user_id" to "user-9", "payment_id" to "pay-9", "payment_amount" to "12.50") in TestApp.templatesServer.payments())
    }
}
