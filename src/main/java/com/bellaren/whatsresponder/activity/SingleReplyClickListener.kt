/*
 * Appends an empty reply to the fragment's multi-reply list and rebuilds the adapter. Clicks do
 * nothing while single reply is selected.
 */
package com.bellaren.whatsresponder.activity

import android.view.View
import android.widget.RadioButton

import com.bellaren.whatsresponder.R

class SingleReplyClickListener(private val rootView: View, private val fragment: NewRuleFragment) :
    View.OnClickListener {
    override fun onClick(v: View) {
        val rbSingleReply = rootView.findViewById<RadioButton>(R.id.rb_single_reply)
        if (rbSingleReply.isChecked) return
        fragment.multiReplies.add("")
        fragment.setMultipleReplyAdapter()
    }
}
