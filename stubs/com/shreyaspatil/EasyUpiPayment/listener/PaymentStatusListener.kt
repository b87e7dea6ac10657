// Stand-in for EasyUpiPayment (not served): the payment listener this app implements.
package com.shreyaspatil.EasyUpiPayment.listener

import com.shreyaspatil.EasyUpiPayment.model.TransactionDetails

interface PaymentStatusListener {
    fun onTransactionCompleted(transactionDetails: TransactionDetails)

    fun onTransactionSuccess()

    fun onTransactionSubmitted()

    fun onTransactionFailed()

    fun onTransactionCancelled()

    fun onAppNotFound()
}
