package com.bellaren.whatsresponder.activity

import android.view.View
import android.widget.EditText

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView

import com.bellaren.whatsresponder.R

class ReplyItemBinder(private val fragment: NewRuleFragment) : (View, Int, String) -> Unit {
    override fun invoke(itemView: View, index: Int, item: String) {
        // Reply rows reuse a key/value item layout, so the key field is hidden and delete is
        // shown.
        itemView.findViewById<EditText>(R.id.itemKey).visibility = View.GONE
        itemView.findViewById<AppCompatImageView>(R.id.itemDelete).visibility = View.VISIBLE
        itemView.findViewById<AppCompatImageView>(R.id.itemDelete).setOnClickListener {
            // index is captured at bind time. After an earlier removal it can be stale, which may
            // remove the wrong entry or throw.
            fragment.multiReplies.removeAt(index)
            try {
                fragment.rootView.findViewById<RecyclerView>(R.id.multiRepliesRecycler)
                    .adapter?.notifyItemRemoved(
                        index
                    )
            } catch (ie: Exception) {
                fragment.rootView.findViewById<RecyclerView>(R.id.multiRepliesRecycler)
                    .adapter?.notifyDataSetChanged()
            }

        }

        itemView.findViewById<EditText>(R.id.itemValue).apply {
            val textValue: EditText = this
            textValue.setText(item)
            textValue.hint = "Reply Message"
            // Remembers which reply field has focus so replacement tokens can be inserted into it.
            textValue.setOnFocusChangeListener { _, b ->
                fragment.focusedEditText = if (b) textValue else null
            }

            textValue.doAfterTextChanged {
                // The write is wrapped because index may no longer be valid after a row was
                // removed.
                runCatching {
                    fragment.multiReplies[index] = it.toString()
                }
            }
        }
    }
}
