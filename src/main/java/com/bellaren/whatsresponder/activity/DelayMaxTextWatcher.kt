package com.bellaren.whatsresponder.activity

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

import com.bellaren.whatsresponder.R

class DelayMaxTextWatcher(private val rootView: View) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(editable: Editable?) {
        // Copies the edited text into the delayMaxET field found under rootView. If that field is
        // the one being watched, setText fires this watcher again.
        rootView.findViewById<EditText>(R.id.delayMaxET).setText(editable.toString())

    }

}
