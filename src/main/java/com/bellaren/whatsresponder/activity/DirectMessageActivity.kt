/*
 * Lets the user start a chat with a phone number that is not in their contacts, or open the
 * contact editor with that number filled in. onCreate binds the views and wires three buttons. The
 * send button joins the picker's country code with the typed number and opens a send link in
 * whichever of the two app packages the radio buttons select. The save button passes the number,
 * with a leading plus, to an ACTION_INSERT contact intent, and the clear button empties the field.
 * Both action buttons show Alert_Dialog_Blank_Input when the field is empty, and a text watcher
 * shows the clear button only while there is text.
 */
package com.bellaren.whatsresponder.activity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.bellaren.whatsresponder.R
import com.hbb20.CountryCodePicker

class DirectMessageActivity : AppCompatActivity() {
    var wa: RadioButton? = null
    var wab: RadioButton? = null
    var cpp: CountryCodePicker? = null
    var directMessage: View? = null
    var saveContact: View? = null
    var number: EditText? = null
    var clear: View? = null
    var context: Context? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_direct_message)
        context = applicationContext
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setTitle("Send Direct Message")
        wa = findViewById(R.id.radiowhatsapp)
        wab = findViewById(R.id.radiowhatsappbusiness)
        cpp = findViewById(R.id.cpp)
        directMessage = findViewById(R.id.btn_directmessage)
        clear = findViewById(R.id.btn_clear)
        saveContact = findViewById(R.id.btn_savecontact)
        number = findViewById(R.id.et_number)
        directMessage!!.setOnClickListener(View.OnClickListener {
            // Only an empty field is rejected here; text made of spaces or symbols goes on to the
            // picker as it is.
            if (number!!.text.toString().length == 0) {
                Alert_Dialog_Blank_Input()
            } else {
                // Binding the field to the picker on each click makes fullNumber read the current
                // text: code 44 and 7700900123 give 447700900123, with no plus, which is the form
                // the phone query parameter takes.
                cpp!!.registerCarrierNumberEditText(number)
                val num = cpp!!.fullNumber
                val isWhatsappInstalled = appInstalledOrNot("com.whatsapp")
                val isWhatsappbizInstalled = appInstalledOrNot("com.whatsapp.w4b")
                // Any state other than the first radio button being checked takes the business
                // package, so this branch does not test the second button.
                if (wa!!.isChecked) {
                    if (isWhatsappInstalled) {
                        try {
                            val sendIntent = Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://api.whatsapp.com/send?phone=$num")
                            )
                            // Pinning the package makes the link open in that app rather than a
                            // browser or chooser; startActivity can still throw, and the catch
                            // turns that into a Toast.
                            sendIntent.setPackage("com.whatsapp")
                            startActivity(sendIntent)
                        } catch (e: Exception) {
                            Toast.makeText(
                                context, "Unable to open Whatsapp on your device",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        Toast.makeText(
                            context, "Whatsapp is not installed on your device",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    if (isWhatsappbizInstalled) {
                        try {
                            val sendIntent = Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://api.whatsapp.com/send?phone=$num")
                            )
                            sendIntent.setPackage("com.whatsapp.w4b")
                            startActivity(sendIntent)
                        } catch (e: Exception) {
                            Toast.makeText(
                                context, "Unable to open Whatsapp on your device",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        Toast.makeText(
                            context,
                            "Whatsapp Business is not installed on your device",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        })
        // Setting empty text fires afterTextChanged, which then hides this button again.
        clear?.setOnClickListener(View.OnClickListener { number!!.setText("") })
        saveContact!!.setOnClickListener(View.OnClickListener {
            if (number!!.text.toString().length == 0) {
                Alert_Dialog_Blank_Input()
            } else {
                val saveContactIntent = Intent(Intent.ACTION_INSERT)
                saveContactIntent.type = ContactsContract.RawContacts.CONTENT_TYPE
                // The contact editor gets the number in international form, so fullNumberWithPlus
                // is used here, e.g. +447700900123.
                cpp!!.registerCarrierNumberEditText(number)
                saveContactIntent.putExtra(
                    ContactsContract.Intents.Insert.PHONE,
                    cpp!!.fullNumberWithPlus
                )
                startActivity(saveContactIntent)
            }
        })
        // The button is hidden at start because the field begins empty; only the watcher below
        // shows it again.
        clear?.isVisible = false
        number?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(editable: Editable?) {
                // The button is visible only for non-null, non-empty text, so deleting the last
                // character hides it.
                clear?.isVisible = !(editable == null || editable.length == 0)
            }
        })
    }

    private fun appInstalledOrNot(packageName: String): Boolean {
        return try {
            // getPackageInfo throws NameNotFoundException for a package the package manager cannot
            // find, which maps to false; the returned info itself is not used.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        val id = menuItem.itemId
        // The action-bar up arrow enabled in onCreate arrives as android.R.id.home and closes this
        // screen; every item still goes on to the superclass.
        if (id == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * Both buttons call this for an empty field; the dialog has no buttons and is cancelable, so
     * the user dismisses it with back or a tap outside.
     */
    fun Alert_Dialog_Blank_Input() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(true)
        builder.setTitle("Error")
        builder.setMessage("Please Enter A Number")
        val alertDialog = builder.create()
        // window is read from the created dialog, so the gravity is set after create() and before
        // show().
        alertDialog.window!!.setGravity(Gravity.CENTER)
        alertDialog.show()
    }
}
