/*
 * A reusable function object that maps a picked contact to its display name.
 */
package com.bellaren.whatsresponder.activity

import com.wafflecopter.multicontactpicker.ContactResult

object ContactDisplayName : (ContactResult) -> CharSequence {
    override fun invoke(contact: ContactResult): CharSequence = contact.displayName
}
