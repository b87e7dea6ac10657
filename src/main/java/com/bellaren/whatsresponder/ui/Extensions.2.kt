package com.bellaren.whatsresponder.ui

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.shreyaspatil.EasyUpiPayment.EasyUpiPayment
import com.shreyaspatil.EasyUpiPayment.listener.PaymentStatusListener
import com.shreyaspatil.EasyUpiPayment.model.TransactionDetails
import java.util.Date
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.alert
import org.json.JSONObject

fun <T> RecyclerView.setCustomAdapter(
    items: Collection<T>,
    resID: Int,
    onBindViewHolder: (View, Int, T) -> Unit
): RecyclerView.Adapter<RecyclerView.ViewHolder> {
    val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Passing parent with attach=false lets the item take its layout params from the
            // RecyclerView without being added to it early.
            val itemView = LayoutInflater.from(context).inflate(resID, parent, false)
            return object : RecyclerView.ViewHolder(itemView) {}
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The adapter keeps the live collection rather than a copy, so changes show up only
            // after the caller notifies the adapter. elementAt walks non-list collections from the
            // start on every bind.
            onBindViewHolder.invoke(holder.itemView, position, items.elementAt(position))
        }
    }
    setAdapter(adapter)
    return adapter
}

fun Context.showConfirmDialog(
    dialogMessage: String,
    onOkClick: (() -> Unit)?
): AlertBuilder<DialogInterface> = alert {
    message = dialogMessage
    positiveButton("Yes") { onOkClick?.invoke() }
    // "No" only dismisses the dialog.
    negativeButton("No") { }
}.apply { show() }

fun Context.showInfoDialog(
    dialogMessage: String,
    cancelable: Boolean = true,
    onOkClick: (() -> Unit)? = null,
): AlertBuilder<DialogInterface> = alert {
    message = dialogMessage
    positiveButton(android.R.string.ok) { onOkClick?.invoke() }
    // With cancelable set to false, the OK button is the only way to close the dialog.
    isCancelable = cancelable
}.apply { show() }

inline fun <reified T : Any> String.toModel(): T? {
    var model: T? = null
    try {
        // The string must parse as a JSON object first, so arrays and invalid text yield null. Any
        // failure is logged and null is returned.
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

fun Any.convertToJsonString(): String {
    return try {
        // On a serialization error this returns "{}" rather than throwing.
        Gson().toJson(this) ?: ""
    } catch (e: Exception) {
        e.printStackTrace()
        Log.e("Extensions", "convertToJsonString: ${e.message}")
        "{}"
    }
}

/**
 * Surrounding whitespace is trimmed, so blank input becomes an empty string.
 */
val EditText.getText: String
    get() = text.toString().trim()


/**
 * The receiver must be an Activity. The cast is also repeated in the listener callbacks.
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
                // Only a status equal to "success", ignoring case, records the payment. A null
                // status throws here.
                if (transactionDetails.status!!.toLowerCase().compareTo("success") == 0) {
                    savePaymentInfo(transactionDetails.transactionId, amt)
                }
            }

            override fun onTransactionSuccess() {

            }

            override fun onTransactionSubmitted() {
            }

            override fun onTransactionFailed() {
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

fun Context.savePaymentInfo(transactionId: String?, amt: String) {
    // The database write runs on a worker thread. The dialog is then posted back to the main
    // looper.
    Thread {
        try {
            // The record is keyed by userId alone, so each saved payment replaces that user's
            // earlier one.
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
