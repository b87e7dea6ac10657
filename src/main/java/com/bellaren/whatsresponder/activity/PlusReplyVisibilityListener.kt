package com.bellaren.whatsresponder.activity

import android.view.View
import android.widget.RadioGroup

import com.bellaren.whatsresponder.R
import com.google.android.material.button.MaterialButton

class PlusReplyVisibilityListener(private val thisWith: View) :
    RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(p0: RadioGroup?, p1: Int) {
        val plusReplyBtn = thisWith.findViewById<MaterialButton>(R.id.plusReplyBtn)
        // The plus-reply button is hidden for that one checked id only. Every other choice,
        // including -1 for a cleared group, shows it.
        plusReplyBtn.visibility = when (p1) {
            2131296769 -> View.GONE
            else -> View.VISIBLE
        }
    }
}
