package com.bellaren.whatsresponder.activity

import com.wafflecopter.multicontactpicker.ContactResult

object ContactDisplayName2 : (ContactResult) -> CharSequence {
    /**
     * Maps a picked contact to the text that is shown for it.
     */
    override fun invoke(p1: ContactResult): CharSequence = p1.displayName
}
