/*
 * Drives the direct message screen under Robolectric: the tests type a number and click buttons,
 * idling the main looper after each click. They then check the intents started, the alert or toast
 * shown and the cleared field. Packages installed into the shadow package manager decide which
 * chat app counts as present.
 */
package com.bellaren.whatsresponder

import android.content.Intent
import android.content.pm.PackageInfo
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import com.bellaren.whatsresponder.activity.DirectMessageActivity
import com.hbb20.CountryCodePicker
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DirectMessageActivityTest {
    private lateinit var a: DirectMessageActivity

    @Before
    fun setUp() {
        TestApp.start()
        // The screen is built from the intent that homeMenu(R.id.action_direct_message) gives as
        // its second value, so it starts as it would from the home menu.
        a = Robolectric.buildActivity(DirectMessageActivity::class.java, homeMenu(R.id.action_direct_message).second).setup().get()
        // Country code 44 fixes the prefix that the expected numbers carry.
        a.findViewById<CountryCodePicker>(R.id.cpp).setCountryForPhoneCode(44)
    }

    private fun install(pkg: String) = shadowOf(a.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
    /**
     * Idling runs posted work, so dialogs and toasts exist before the asserts.
     */
    private fun click(id: Int) { a.findViewById<View>(id).performClick(); ShadowLooper.idleMainLooper() }
    private val number get() = a.findViewById<EditText>(R.id.et_number)

    @Test
    fun opensChatInWhatsAppSavesContactAndClears() {
        install("com.whatsapp")
        number.setText("7700900123")
        click(R.id.btn_directmessage)
        val chat = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, chat.action)
        // The chat link joins code and number without a plus, so 44 and 7700900123 give
        // 447700900123; the contact intent below carries +447700900123.
        assertEquals("https://api.whatsapp.com/send?phone=447700900123", chat.dataString)
        assertEquals("com.whatsapp", chat.`package`)
        click(R.id.btn_savecontact)
        val contact = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, contact.action)
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, contact.type)
        assertEquals("+447700900123", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE))
        // The clear button is visible once a number has been entered.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btn_clear).visibility)
        click(R.id.btn_clear)
        assertEquals("", number.text.toString())
    }

    @Test
    fun emptyNumberAndMissingAppsAreReported() {
        // With an empty field, both buttons show the same alert.
        for (button in listOf(R.id.btn_directmessage, R.id.btn_savecontact)) {
            click(button)
            assertEquals("Please Enter A Number", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        }
        number.setText("7700900123")
        click(R.id.btn_directmessage)
        assertEquals("Whatsapp is not installed on your device", ShadowToast.getTextOfLatestToast())
        // The business radio switches the package being checked; only after that package is
        // installed does the click start an activity aimed at it.
        click(R.id.radiowhatsappbusiness)
        click(R.id.btn_directmessage)
        assertEquals("Whatsapp Business is not installed on your device", ShadowToast.getTextOfLatestToast())
        install("com.whatsapp.w4b")
        click(R.id.btn_directmessage)
        assertEquals("com.whatsapp.w4b", shadowOf(a).nextStartedActivity.`package`)
    }
}
