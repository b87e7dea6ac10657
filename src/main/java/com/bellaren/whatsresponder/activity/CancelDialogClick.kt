/*
 * A stateless, shared dialog button listener that cancels whichever dialog it is attached to.
 */
package com.bellaren.whatsresponder.activity

import android.content.DialogInterface

object CancelDialogClick : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
