package com.bellaren.whatsresponder.activity

import android.content.DialogInterface

object CancelDialogClick1 : DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface, p1: Int) {
        // Cancels the dialog for any button that is pressed.
        p0.cancel()
    }
}
