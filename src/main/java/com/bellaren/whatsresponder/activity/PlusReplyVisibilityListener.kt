package com.bellaren.whatsresponder.activity

import android.view.View
import android.widget.RadioGroup

import com.bellaren.whatsresponder.R
import com.google.android.material.button.MaterialButton

class PlusReplyVisibilityListener(private val rootView: View) :
    RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        val plusReplyBtn = rootView.findViewById<MaterialButton>(R.id.plusReplyBtn)
        // The plus-reply button is hidden while single reply is checked. Every other choice,
        // including -1 for a cleared group, shows it.
        plusReplyBtn.visibility = when (checkedId) {
            R.id.rb_single_reply -> View.GONE
            else -> View.VISIBLE
        }
    }
}
