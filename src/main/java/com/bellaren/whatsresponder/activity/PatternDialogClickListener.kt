/*
 * Each click builds and shows a new dialog from the basic pattern layout. Its Ok button only
 * dismisses the dialog.
 */
package com.bellaren.whatsresponder.activity

import android.app.AlertDialog
import android.view.View

import com.bellaren.whatsresponder.R

class PatternDialogClickListener(private val rootView: View) : View.OnClickListener {
    override fun onClick(v: View?) {
        AlertDialog.Builder(rootView.context)
            .setView(R.layout.pattern_dialog)
            .setPositiveButton("Ok", null).show()
    }
}
