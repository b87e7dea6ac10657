package com.bellaren.whatsresponder.activity

import android.text.TextWatcher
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
            // The row's position is read at click time: an earlier removal shifts rows without
            // rebinding them, so the bind-time index can be stale. A row already removed has none.
            val index = fragment.rootView.findViewById<RecyclerView>(R.id.multiRepliesRecycler)
                .getChildAdapterPosition(itemView)
            if (index == RecyclerView.NO_POSITION) return@setOnClickListener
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
            // The watcher of a recycled row is dropped before its text is set.
            (textValue.tag as? TextWatcher)?.let { textValue.removeTextChangedListener(it) }
            textValue.setText(item)
            textValue.hint = "Reply Message"
            // Remembers which reply field has focus so replacement tokens can be inserted into it.
            textValue.setOnFocusChangeListener { _, hasFocus ->
                fragment.focusedEditText = if (hasFocus) textValue else null
            }

            textValue.tag = textValue.doAfterTextChanged {
                // The row's current position is used, as for delete; the write is wrapped because
                // a row already removed has none.
                runCatching {
                    fragment.multiReplies[fragment.rootView.findViewById<RecyclerView>(R.id.multiRepliesRecycler)
                        .getChildAdapterPosition(itemView)] = it.toString()
                }
            }
        }
    }
}
