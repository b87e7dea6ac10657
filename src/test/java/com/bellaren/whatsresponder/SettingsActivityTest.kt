package com.bellaren.whatsresponder

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.bellaren.whatsresponder.activity.HomeActivity
import com.bellaren.whatsresponder.activity.SettingsActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Opens HomeActivity signed in and picks [itemId] from its menu; returns the home screen and what it started. */
fun homeMenu(itemId: Int): Pair<HomeActivity, Intent?> {
    TestApp.signIn()
    val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    shadowOf(home).clickMenuItem(itemId)
    ShadowLooper.idleMainLooper()
    return home to shadowOf(home).nextStartedActivity
}

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @Before
    fun setUp() = TestApp.start()

    @After
    fun resetTheme() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java, homeMenu(R.id.action_settings).second).setup().get()

    @Test
    fun updateSavesSwitchesAndSignatureAndTheAdShowsNothing() {
        val a = open()
        a.findViewById<View>(R.id.switchwhatsapp).performClick()
        a.findViewById<View>(R.id.switchappend).performClick()
        a.findViewById<EditText>(R.id.txtsignature).setText("By Bella")
        (a.findViewById<View>(R.id.themeLayout).parent as ViewGroup).let { it.getChildAt(it.childCount - 1) }.performClick()
        ShadowLooper.idleMainLooper()
        val s = LocalStorage(a).currentSettings
        assertFalse(s.whatsApp)
        assertTrue(s.whatsAppBusiness)
        assertTrue(LocalStorage(a).appendSignature)
        assertEquals("By Bella", LocalStorage(a).signature)
        assertEquals("Settings updated", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(listOf(false, true, true), listOf(R.id.switchwhatsapp, R.id.switchwhatsappbusiness, R.id.switchappend).map { again.findViewById<CompoundButton>(it).isChecked })
    }

    @Test
    fun themePickerDarkSetsNightMode() {
        val a = open()
        // AppCompat would recreate every activity earlier tests left registered with it.
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
        a.findViewById<View>(R.id.themeLayout).performClick()
        val dialog = ShadowDialog.getLatestDialog() as BottomSheetDialog
        ShadowLooper.idleMainLooper()
        dialog.findViewById<RecyclerView>(R.id.recyclerView)!!.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals("Dark", a.findViewById<TextView>(R.id.themeTextView).text)
        assertFalse(dialog.isShowing)
    }
}
