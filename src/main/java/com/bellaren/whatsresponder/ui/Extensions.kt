/*
 * Gathers UI helpers: rule-name constants, recovering a chat notification's messaging style, Anko
 * dialogs, a one-layout RecyclerView adapter and Gson conversions to and from JSON. The donation
 * path starts in showDonationDialog, which formats the amount and either opens the PayPal link or
 * calls doUpiPayment. A completed UPI transaction whose status is "success" goes to
 * savePaymentInfo, which writes it to Firebase on a background thread and then posts a thank-you
 * dialog to the main thread.
 */
package com.bellaren.whatsresponder.ui

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.service.notification.StatusBarNotification
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.RecyclerView

import com.bellaren.whatsresponder.AppCache
import com.bellaren.whatsresponder.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.radiobutton.MaterialRadioButton
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.shreyaspatil.EasyUpiPayment.EasyUpiPayment
import com.shreyaspatil.EasyUpiPayment.listener.PaymentStatusListener
import com.shreyaspatil.EasyUpiPayment.model.TransactionDetails

import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.alert
import org.jetbrains.anko.browse
import org.json.JSONObject

import java.util.Date
import java.util.Locale

class Extensions {

    companion object {

        /**
         * The stored strings are not always the constant names, e.g. rule_similar holds
         * "contains".
         */
        val rule_exact = "exact"
        val rule_similar = "contains"
        val rule_pattern = "pattern"
        val rule_expert_pattern = "expert_pattern"

        /**
         * Returns the messaging style of the first active notification with this id, matching on
         * id alone. Returns null below API 23, when no notification matches, or when the match has
         * no messaging style to extract.
         */
        fun restoreMessagingStyle(context: Context, notificationId: Int): NotificationCompat.MessagingStyle? {

            if (Build.VERSION.SDK_INT >= 23) {

                val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                val activeNotifications = mgr.activeNotifications

                // check if the notification is still active
                var statusBarNotification: StatusBarNotification? = null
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

        /**
         * Delegates to the Context extension with its defaults: cancelable, no OK callback.
         */
        fun showInfoDialog(
            msg: String,
            context: Context
        ) {
            context.showInfoDialog(msg)
        }

        fun showDonationDialog(context: Context) {
            val dialog = BottomSheetDialog(context)
            dialog.setContentView(R.layout.dialog_donation)
            // The !! calls throw if dialog_donation lacks a view with the requested id.
            val editText = dialog.findViewById<EditText>(R.id.editText)!!

            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    val remarks = dialog.findViewById<TextView>(R.id.remark)!!
                    // Empty, non-numeric or too-large text becomes 0 and clears the remark. The
                    // ranges share their end points and when takes the first match, so 10 shows
                    // "Good!!", 20 "Awesome!!" and 100 "Way to go!!".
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

            // Each radio button unchecks the other, so at most one stays selected. The echo call
            // sets this button to the state it already has, which fires no further listener, so
            // the pair does not loop.
            dialog.findViewById<MaterialRadioButton>(R.id.rbUpi)!!.setOnCheckedChangeListener { _, isChecked ->
                dialog.findViewById<MaterialRadioButton>(R.id.rbPaypal)!!.isChecked = !isChecked
            }
            dialog.findViewById<MaterialRadioButton>(R.id.rbPaypal)!!.setOnCheckedChangeListener { _, isChecked ->
                dialog.findViewById<MaterialRadioButton>(R.id.rbUpi)!!.isChecked = !isChecked
            }

            dialog.findViewById<Button>(R.id.donateBtn)!!.setOnClickListener {
                // Non-empty but non-numeric text still passes this check and becomes 0.0, giving
                // "0.00".
                if (editText.text.isEmpty()) {
                    return@setOnClickListener
                }
                // Formats with two decimals and a decimal point in any locale, e.g. "7.5" becomes "7.50".
                val amount = String.format(Locale.US, "%.2f", (dialog.findViewById<EditText>(R.id.editText)!!
                    .text.toString().toDoubleOrNull()?:0.0))
                // If neither option is checked, nothing happens and the sheet stays open.
                if (dialog.findViewById<MaterialRadioButton>(R.id.rbUpi)!!.isChecked){
                    context.doUpiPayment(amount)
                    dialog.dismiss()
                }
                else if (dialog.findViewById<MaterialRadioButton>(R.id.rbPaypal)!!.isChecked){
                    // The formatted amount is appended directly to the end of AppCache.paypalLink.
                    context.browse("${AppCache.paypalLink}$amount")
                    dialog.dismiss()
                }


            }

            dialog.show()
        }

    }
}

/**
 * Installs an adapter with one view type that inflates resID for each holder and hands the item
 * view, position and item to the callback. It is returned so callers can send change
 * notifications. items is read on every bind, so later changes to the same collection show once
 * notified.
 */
fun <T> RecyclerView.setCustomAdapter(
    items: Collection<T>,
    resID: Int,
    onBindViewHolder: (View, Int, T) -> Unit
): RecyclerView.Adapter<RecyclerView.ViewHolder> {
    val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // context here is the RecyclerView's. attachToRoot is false because the RecyclerView
            // adds item views itself.
            val itemView = LayoutInflater.from(context).inflate(resID, parent, false)
            return object : RecyclerView.ViewHolder(itemView) {}
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // elementAt walks a non-List collection from the start on each bind.
            onBindViewHolder.invoke(holder.itemView, position, items.elementAt(position))
        }
    }
    setAdapter(adapter)
    return adapter
}

/**
 * Shows the dialog at once and returns the builder. "No" only closes it.
 */
fun Context.showConfirmDialog(
    dialogMessage: String,
    onOkClick: (() -> Unit)?
): AlertBuilder<DialogInterface> = alert {
    message = dialogMessage
    positiveButton("Yes") { onOkClick?.invoke() }
    negativeButton("No") { }
}.apply { show() }

/**
 * With cancelable false, back and outside touches do not close the dialog, so only OK dismisses
 * it.
 */
fun Context.showInfoDialog(
    dialogMessage: String,
    cancelable: Boolean = true,
    onOkClick: (() -> Unit)? = null,
): AlertBuilder<DialogInterface> = alert {
    message = dialogMessage
    positiveButton(android.R.string.ok) { onOkClick?.invoke() }
    isCancelable = cancelable
}.apply { show() }

/**
 * Parsing through JSONObject first means input that is not a JSON object returns null and is
 * logged before Gson runs. Any failure yields null. T is reified so T::class.java is available at
 * runtime.
 */
inline fun <reified T : Any> String.toModel(): T? {
    var model: T? = null
    try {
        val jsonObject = JSONObject(this)
        try {
            model = Gson().fromJson(jsonObject.toString(), T::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("JSONObject to model", e.message + " = $jsonObject")
        }
    } catch (e: Exception) {
        Log.e("String to model", e.message + " = $this")
        e.printStackTrace()
    }
    return model
}

/**
 * Same Gson mapping without the object check. Returns null on any failure.
 */
inline fun <reified T : Any> JSONObject.toModel(): T? {
    var model: T? = null
    try {
        model = Gson().fromJson(toString(), T::class.java)
    } catch (e: Exception) {
        e.printStackTrace()
        Log.e("JSONObject to model", e.message + " = $this")
    }
    return model
}

/**
 * Returns "{}" if Gson throws while serializing.
 */
fun Any.convertToJsonString(): String {
    return try {
        Gson().toJson(this) ?: ""
    } catch (e: Exception) {
        e.printStackTrace()
        Log.e("Extensions", "convertToJsonString: ${e.message}")
        "{}"
    }
}

/**
 * Trimmed text of the field, e.g. " 5 " becomes "5".
 */
val EditText.getText: String
    get() = text.toString().trim()


/**
 * The receiver must be an Activity. The default amount uses the same two-decimal form the donation
 * dialog produces.
 */
fun Context.doUpiPayment(amt: String = "100.00") {
    try {
        val easyUpiPayment: EasyUpiPayment = EasyUpiPayment.Builder()
            .with(this as Activity)
            .setPayeeVpa("payee@example")
            .setPayeeName("Sample Payee")
            .setTransactionId(Date().time.toString()) // unique
            .setTransactionRefId(Date().time.toString())
            .setDescription("A little endorsement for the Developer")
            .setAmount(amt)
            .build()
        easyUpiPayment.setPaymentStatusListener(object : PaymentStatusListener {
            override fun onTransactionCompleted(transactionDetails: TransactionDetails) {
                // The status is compared to "success" ignoring case. Only then is the payment
                // saved.
                if (transactionDetails.status!!.toLowerCase().compareTo("success") == 0) {
                    savePaymentInfo(transactionDetails.transactionId, amt)
                }
            }

            override fun onTransactionSuccess() {

            }

            override fun onTransactionSubmitted() {
            }

            override fun onTransactionFailed() {
                // Not cancelable, so the user has to press OK.
                showInfoDialog("UPI transaction failed", false)
            }

            override fun onTransactionCancelled() {
                UIHelper.makeLongToast("Payment cancelled by user", this@doUpiPayment as Activity)
            }

            override fun onAppNotFound() {
                UIHelper.errorMessageCommon("UPI", "No UPI App found", this@doUpiPayment as Activity)
            }
        })
        easyUpiPayment.startPayment()
    } catch (e: Exception) {
        UIHelper.errorMessageCommon("Error", e.message, this as Activity)
    }
}

/**
 * Runs on a new thread and writes uid, transaction id and amount under payments/<userId>. setValue
 * replaces any earlier entry for the same user. The thank-you is posted right after the write is
 * started, without waiting for it to finish.
 */
fun Context.savePaymentInfo(transactionId: String?, amt: String) {
    Thread {
        try {
            Firebase.database.reference.child("payments").child(com.bellaren.whatsresponder.service.userId).setValue(
                mapOf(
                    "uid" to com.bellaren.whatsresponder.service.userId,
                    "transactionId" to transactionId,
                    "amount" to amt
                )
            )
            // Dialogs must be created on the main thread
            Handler(Looper.getMainLooper()).post {
                showInfoDialog("Thank you for the Donation", false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }.start()
}
