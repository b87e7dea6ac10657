package com.bellaren.whatsresponder

import android.os.Looper
import android.widget.Button
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import com.bellaren.whatsresponder.activity.AddRuleActivity
import com.bellaren.whatsresponder.activity.NewRuleFragment
import com.bellaren.whatsresponder.activity.SimulatorActivity
import com.bellaren.whatsresponder.activity.TemplatesFragment
import com.google.android.material.tabs.TabLayout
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TemplatesTest {
    private val storage get() = LocalStorage(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() = TestApp.start()

    @Test
    fun templatesLoadFromTheServerAndAPickFillsTheNewRuleForm() {
        val activity = Robolectric.buildActivity(AddRuleActivity::class.java).setup().get()
        val (newRule, templates) = activity.supportFragmentManager.fragments.let { f -> f.first { it is NewRuleFragment } to f.first { it is TemplatesFragment } }
        activity.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        ShadowLooper.idleMainLooper()
        assertTrue(newRule.isHidden && !templates.isHidden)
        val list = templates.requireView().findViewById<ListView>(R.id.listrules)
        TestApp.waitFor { list.childCount == 5 }
        assertEquals("price, cost", list.getChildAt(1).findViewById<TextView>(R.id.txtincoming).text.toString())
        assertEquals(200, JSONObject(storage.restore(LocalStorage.KEY_TEMPLATE_DATA_JSON, "{}")).getInt("status"))

        shadowOf(list).performItemClick(1)
        ShadowLooper.idleMainLooper()
        assertTrue(!newRule.isHidden && templates.isHidden)
        val form = newRule.requireView()
        assertEquals("price, cost", form.findViewById<TextView>(R.id.txtincoming).text.toString())
        assertEquals("Thanks for asking! Our price list is on our website.", form.findViewById<TextView>(R.id.txtresponse).text.toString())
        assertTrue(form.findViewById<RadioButton>(R.id.radiocontains).isChecked && form.findViewById<RadioButton>(R.id.radiocontact).isChecked)
        assertEquals("Add Rule", form.findViewById<Button>(R.id.btnaddrule).text.toString())

        templates.requireView().findViewById<Button>(R.id.btntrysimulator).performClick()
        assertEquals(SimulatorActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aCachedFailedAnswerShowsItsMessage() {
        storage.save(LocalStorage.KEY_TEMPLATE_DATA_JSON, """{"status":401,"msg":"Security check failed"}""")
        Robolectric.buildActivity(AddRuleActivity::class.java).setup()
        TestApp.waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Security check failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun aFailedFetchIsNotCached() {
        val id = AppCache.currentUser.id
        AppCache.currentUser.id = -1
        Robolectric.buildActivity(AddRuleActivity::class.java).setup()
        TestApp.waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        AppCache.currentUser.id = id
        assertEquals("user_id is required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals(null, storage.restore(LocalStorage.KEY_TEMPLATE_DATA_JSON, null))
    }

    @Test
    fun aReloadChangesTheListOnlyOnTheUiThread() {
        val activity = Robolectric.buildActivity(AddRuleActivity::class.java).setup().get()
        val templates = activity.supportFragmentManager.fragments.first { it is TemplatesFragment } as TemplatesFragment
        activity.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        val list = templates.requireView().findViewById<ListView>(R.id.listrules)
        TestApp.waitFor { list.childCount == 5 }
        storage.save(LocalStorage.KEY_TEMPLATE_DATA_JSON, """{"status":200,"templates":[{"incoming":"hi"}]}""")
        list.measure(0, 0) // a layout pass measures the list, the worker refills it, then it is laid out
        templates.loadRules()
        repeat(500) { if (list.adapter.count == 5 && shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(10) }
        list.layout(list.left, list.top, list.right, list.bottom)
        TestApp.waitFor { list.childCount == 1 }
        assertEquals("hi", list.getChildAt(0).findViewById<TextView>(R.id.txtincoming).text.toString())
    }
}
