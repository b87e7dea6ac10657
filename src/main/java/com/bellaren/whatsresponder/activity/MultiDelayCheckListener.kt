package com.bellaren.whatsresponder.activity

import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout

import com.bellaren.whatsresponder.R

class MultiDelayCheckListener(private val thisWith: View) : CompoundButton.OnCheckedChangeListener {
    /**
     * The multi-delay section is visible only while the box is checked. GONE also removes it from
     * the layout.
     */
    override fun onCheckedChanged(p0: CompoundButton?, p1: Boolean) {
        val delayM1 = thisWith.findViewById<LinearLayout>(R.id.multiDelayLayout)
        delayM1.visibility = if (p1) View.VISIBLE else View.GONE
    }
}
