/*
 * Shows the multi-delay layout while the box is checked. When it is unchecked the layout is set to
 * GONE, so it takes up no space.
 */
package com.bellaren.whatsresponder.activity

import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout

import com.bellaren.whatsresponder.R

class MultiDelayCheckListener(private val rootView: View) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        rootView.findViewById<LinearLayout>(R.id.multiDelayLayout).visibility =
            if (isChecked) View.VISIBLE else View.GONE
    }
}
