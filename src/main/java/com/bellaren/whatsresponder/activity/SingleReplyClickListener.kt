package com.bellaren.whatsresponder.activity

import android.view.View
import android.widget.RadioButton

import com.bellaren.whatsresponder.R

class SingleReplyClickListener(private val thisWith: View, private val fragment: NewRuleFragment) :
    View.OnClickListener {
    override fun onClick(p0: View) {
        val rbSingleReply = thisWith.findViewById<RadioButton>(R.id.rb_single_reply)
        // Does nothing while single-reply mode is checked. Otherwise it adds one empty reply slot
        // and rebuilds the adapter.
        if (rbSingleReply.isChecked) return
        fragment.multiReplies.add("")
        fragment.setMultipleReplyAdapter()
    }
}
