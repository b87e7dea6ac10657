// Stand-in for com.wafflecopter:multicontactpicker (not served): only the members this app calls, plus a small picker activity.
package com.wafflecopter.multicontactpicker

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.io.Serializable

class PhoneNumber(val number: String) : Serializable

class ContactResult(val displayName: String, val phoneNumbers: List<PhoneNumber>) : Serializable

object MultiContactPicker {
    internal const val EXTRA_RESULT = "extra_result_selection"

    /** The contacts picked in MultiContactPickerActivity, in list order. */
    @JvmStatic
    fun obtainResult(data: Intent?): List<ContactResult> {
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        return (data?.getSerializableExtra(EXTRA_RESULT) as? List<ContactResult>).orEmpty()
    }

    class Builder(private val fragment: Fragment) {
        private val extras = Bundle()
        private var enterAnim = 0
        private var exitAnim = 0

        fun handleColor(color: Int) = apply { extras.putInt("handleColor", color) }

        fun bubbleColor(color: Int) = apply { extras.putInt("bubbleColor", color) }

        fun bubbleTextColor(color: Int) = apply { extras.putInt("bubbleTextColor", color) }

        fun theme(themeResId: Int) = apply { extras.putInt("theme", themeResId) }

        fun setTitleText(title: String) = apply { extras.putString("title", title) }

        fun setActivityAnimations(enter: Int, exit: Int, closeEnter: Int, closeExit: Int) = apply {
            enterAnim = enter
            exitAnim = exit
            extras.putIntArray("closeAnimations", intArrayOf(closeEnter, closeExit))
        }

        @Suppress("DEPRECATION")
        fun showPickerForResult(requestCode: Int) {
            fragment.startActivityForResult(Intent(fragment.requireContext(), MultiContactPickerActivity::class.java).putExtras(extras), requestCode)
            if (enterAnim != 0 || exitAnim != 0) fragment.requireActivity().overridePendingTransition(enterAnim, exitAnim)
        }
    }
}

/** Lists the phone's contacts that have numbers; "Done" returns the checked ones. */
class MultiContactPickerActivity : Activity() {
    private val contacts = ArrayList<ContactResult>()

    override fun onCreate(savedInstanceState: Bundle?) {
        val x = intent.extras ?: Bundle()
        if (x.getInt("theme") != 0) setTheme(x.getInt("theme"))
        super.onCreate(savedInstanceState)
        loadContacts()
        val textColor = x.getInt("bubbleTextColor", Color.WHITE)
        val title = TextView(this).apply {
            text = x.getString("title") ?: "Select Contacts"
            textSize = 20f
            setPadding(32, 32, 32, 32)
            setTextColor(textColor)
            setBackgroundColor(x.getInt("handleColor", Color.DKGRAY))
        }
        val list = ListView(this).apply {
            choiceMode = ListView.CHOICE_MODE_MULTIPLE
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_multiple_choice,
                contacts.map { c -> "${c.displayName}  (${c.phoneNumbers.joinToString { it.number }})" })
        }
        val done = Button(this).apply {
            text = "Done"
            setTextColor(textColor)
            setBackgroundColor(x.getInt("bubbleColor", Color.DKGRAY))
            setOnClickListener {
                val picked = ArrayList(contacts.filterIndexed { i, _ -> list.isItemChecked(i) })
                setResult(RESULT_OK, Intent().putExtra(MultiContactPicker.EXTRA_RESULT, picked))
                finish()
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(title)
            addView(list, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(done)
        })
    }

    override fun finish() {
        super.finish()
        val anims = intent.getIntArrayExtra("closeAnimations")
        @Suppress("DEPRECATION")
        if (anims != null) overridePendingTransition(anims[0], anims[1])
    }

    /** One entry per contact, with all its numbers, sorted by name. */
    private fun loadContacts() {
        val byId = LinkedHashMap<Long, Pair<String, MutableList<PhoneNumber>>>()
        try {
            contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER),
                null, null, Phone.DISPLAY_NAME + " COLLATE NOCASE")?.use { c ->
                while (c.moveToNext()) {
                    val number = c.getString(2) ?: continue
                    byId.getOrPut(c.getLong(0)) { (c.getString(1) ?: number) to mutableListOf() }.second += PhoneNumber(number)
                }
            }
        } catch (e: SecurityException) {
            // Without READ_CONTACTS the list stays empty.
        }
        byId.values.mapTo(contacts) { ContactResult(it.first, it.second) }
    }
}
