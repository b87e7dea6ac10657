/*
 * Offers a list of answer placeholders. The chosen one is appended to the focused multi-reply
 * field, or to the single response field when multi replies are empty or no field has focus.
 */
package com.bellaren.whatsresponder.activity

import android.view.View

import com.bellaren.whatsresponder.R
import com.bellaren.whatsresponder.ui.showInfoDialog
import com.google.android.material.textfield.TextInputEditText

import org.jetbrains.anko.selector

class ReplacementsClickListener(private val rootView: View, private val fragment: NewRuleFragment) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        val replacementConstants =
            listOf("Name", "Name(first)", "Name(last)", "Received Message", "Greeting with time")
        // The labels shown here are local, but the appended text is read at the same index from
        // NewRuleFragment.replacementConstants, so both lists must keep the same order.
        fragment.requireActivity().selector("Answer replacements", replacementConstants) { _, i ->
            if (fragment.multiReplies.isNotEmpty() && fragment.focusedEditText != null) {
                fragment.focusedEditText?.append(NewRuleFragment.replacementConstants[i])
            } else {
                rootView.findViewById<TextInputEditText>(R.id.txtresponse)
                    .append(NewRuleFragment.replacementConstants[i])
            }
            // Index 4 is the greeting entry, which also opens an explanation dialog.
            if (i == 4) rootView.context?.showInfoDialog(
                fragment.getString(
                    R.string.greeting_info
                )
            )
        }
    }
}
