package com.bellaren.whatsresponder.ui

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.service.notification.StatusBarNotification
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.core.app.NotificationCompat

import com.bellaren.whatsresponder.AppCache
import com.bellaren.whatsresponder.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.radiobutton.MaterialRadioButton

import org.jetbrains.anko.browse
import java.util.Locale

class Extensions {

    companion object {

        val rule_exact = "exact"
        val rule_similar = "contains"
        val rule_pattern = "pattern"
        val rule_expert_pattern = "expert_pattern"

        /**
         * Needs API 23 for activeNotifications; below that, or when no active notification has
         * this id, returns null.
         */
        fun restoreMessagingStyle(context: Context, notificationId: Int): NotificationCompat.MessagingStyle? {

            if (Build.VERSION.SDK_INT >= 23) {

                val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                val activeNotifications = mgr.activeNotifications

                // check if the notification is still active
                var statusBarNotification: StatusBarNotification? = null
                // Matches on id only, so the first active notification with that id is used
                // whatever its tag.
                for (sbn in activeNotifications) {
                    if (sbn.id == notificationId) {
                        statusBarNotification = sbn
                        break
                    }
                }

                if (statusBarNotification != null) {
                    val notification = statusBarNotification.notification
                    if (notification != null) {
                        return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(
                            notification)
                    }
                }
            }

            return null
        }

        fun showInfoDialog(
            msg: String,
            context: Context
        ) {
            context.showInfoDialog(msg)
        }

        fun showDonationDialog(context: Context) {
            val dialog = BottomSheetDialog(context)
            dialog.setContentView(R.layout.dialog_donation)
            val editText = dialog.findViewById<EditText>(R.id.editText)!!

            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    val remarks = dialog.findViewById<TextView>(R.id.remark)!!
                    // Text that is empty or not a whole number counts as 0 and clears the remark.
                    when (s.toString().toIntOrNull()?:0){
                        in 5..10 -> {
                            remarks.setText("Good!!")
                        }
                        in 10..20 -> {
                            remarks.setText("Awesome!!")
                        }
                        in 20..50 -> {
                            remarks.setText("Thanks Dude!!")
                        }
                        in 50..100 -> {
                            remarks.setText("Way to go!!")
                        }
                        in 100..Int.MAX_VALUE -> {
                            remarks.setText("Thanks for your valuable donation")
                        }
                        else ->{
                            remarks.setText("")
                        }

                    }
                }

            })

            // The two radio buttons are not grouped, so each listener unchecks the other to keep
            // them exclusive; checking one fires the other's listener once more, setting it to its
            // existing state.
            dialog.findViewById<MaterialRadioButton>(R.id.rbUpi)!!.setOnCheckedChangeListener { _, isChecked ->
                dialog.findViewById<MaterialRadioButton>(R.id.rbPaypal)!!.isChecked = !isChecked
            }
            dialog.findViewById<MaterialRadioButton>(R.id.rbPaypal)!!.setOnCheckedChangeListener { _, isChecked ->
                dialog.findViewById<MaterialRadioButton>(R.id.rbUpi)!!.isChecked = !isChecked
            }

            dialog.findViewById<Button>(R.id.donateBtn)!!.setOnClickListener {
                // A blank field does nothing and leaves the dialog open; non-numeric text is sent
                // as 0.00.
                if (editText.text.isEmpty()) {
                    return@setOnClickListener
                }
                // Formats with two decimals and a decimal point in any locale, e.g. "7.5" becomes "7.50".
                val amount = String.format(Locale.US, "%.2f", (dialog.findViewById<EditText>(R.id.editText)!!
                    .text.toString().toDoubleOrNull()?:0.0))
                // With neither option checked, a tap does nothing and the dialog stays open.
                if (dialog.findViewById<MaterialRadioButton>(R.id.rbUpi)!!.isChecked){
                    context.doUpiPayment(amount)
                    dialog.dismiss()
                }
                else if (dialog.findViewById<MaterialRadioButton>(R.id.rbPaypal)!!.isChecked){
                    // The amount is appended straight onto the end of AppCache.paypalLink.
                    context.browse("${AppCache.paypalLink}$amount")
                    dialog.dismiss()
                }


            }

            dialog.show()
        }

    }
}
