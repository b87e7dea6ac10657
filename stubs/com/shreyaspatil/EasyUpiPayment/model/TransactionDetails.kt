// Stand-in for EasyUpiPayment (not served): the transaction record this app reads.
package com.shreyaspatil.EasyUpiPayment.model

data class TransactionDetails(
    val transactionId: String?,
    val status: String?,
    val transactionRefId: String? = null,
    val amount: String? = null,
)
