// Stand-in for EasyUpiPayment (not served): only the members this app calls; there is no UPI app, so no payment is made.
package com.shreyaspatil.EasyUpiPayment

import android.app.Activity
import com.shreyaspatil.EasyUpiPayment.listener.PaymentStatusListener
import com.shreyaspatil.EasyUpiPayment.model.TransactionDetails

class EasyUpiPayment private constructor(val transactionId: String, val amount: String) {
    private var listener: PaymentStatusListener? = null

    fun setPaymentStatusListener(listener: PaymentStatusListener) {
        this.listener = listener
    }

    /** No UPI app can take the payment here: the listener hears onAppNotFound, and nothing is paid. */
    fun startPayment() {
        lastStarted = this
        listener?.onAppNotFound()
    }

    /**
     * For tests only (the app never calls it): reports [details] as a UPI app's answer would, through
     * onTransactionCompleted and then onTransactionSuccess, onTransactionSubmitted or onTransactionFailed by its status.
     */
    fun reportTransaction(details: TransactionDetails) {
        val l = listener ?: return
        l.onTransactionCompleted(details)
        when (details.status?.lowercase()) {
            "success" -> l.onTransactionSuccess()
            "submitted" -> l.onTransactionSubmitted()
            else -> l.onTransactionFailed()
        }
    }

    class Builder {
        private var activity: Activity? = null
        private val fields = mutableMapOf<String, String>()

        fun with(activity: Activity) = apply { this.activity = activity }

        fun setPayeeVpa(vpa: String) = apply { fields["vpa"] = vpa }

        fun setPayeeName(name: String) = apply { fields["name"] = name }

        fun setTransactionId(id: String) = apply { fields["id"] = id }

        fun setTransactionRefId(refId: String) = apply { fields["refId"] = refId }

        fun setDescription(description: String) = apply { fields["description"] = description }

        fun setAmount(amount: String) = apply { fields["amount"] = amount }

        /** Throws IllegalStateException when the activity or a required field is missing. */
        fun build(): EasyUpiPayment {
            checkNotNull(activity) { "Call with(activity) first" }
            for (key in listOf("vpa", "name", "id", "refId", "amount")) check(!fields[key].isNullOrBlank()) { "Missing payment field: $key" }
            return EasyUpiPayment(fields.getValue("id"), fields.getValue("amount"))
        }
    }

    companion object {
        /** The payment whose startPayment ran last, for a test to answer with reportTransaction. */
        @JvmStatic
        var lastStarted: EasyUpiPayment? = null
            private set
    }
}
