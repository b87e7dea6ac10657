/*
 * Keeps headers as a list of one-entry maps and shows one more row than the list holds; that last
 * row is blank. Edits write straight into the list set through values, the same object the caller
 * passed. Typing a name into the blank row appends a header and adds a new blank row below it.
 */
package com.bellaren.whatsresponder.ui

import android.content.Context
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView
import com.bellaren.whatsresponder.R

/**
 * Rows of the web server's headers, each a name and a value; a trailing empty row becomes a new
 * header once its name is typed.
 */
class AddHeadersRecyclerAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var values: MutableList<Map<String, String>> = mutableListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * The extra one is the blank row that takes a new header.
     */
    override fun getItemCount(): Int = values.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_new_header_fields, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val key = holder.itemView.findViewById<EditText>(R.id.itemKey)
        val value = holder.itemView.findViewById<EditText>(R.id.itemValue)
        // Watchers of a recycled row are dropped before its fields are set.
        (key.tag as? TextWatcher)?.let { key.removeTextChangedListener(it) }
        (value.tag as? TextWatcher)?.let { value.removeTextChangedListener(it) }
        // Past the end of the list, as for the blank row, header is null and both fields are
        // cleared.
        val header = values.getOrNull(position)?.entries?.firstOrNull()
        key.setText(header?.key ?: "")
        value.setText(header?.value ?: "")
        // bindingAdapterPosition is read at edit time, so a row that moved since binding still
        // edits its current entry; both fields are read through key.getText and value.getText on
        // every edit.
        val onEdit = { _: Any? -> edit(holder.bindingAdapterPosition, key.getText, value.getText) }
        // The returned watcher is kept in the tag, so the next bind of this recycled row can
        // remove it.
        key.tag = key.doAfterTextChanged(onEdit)
        value.tag = value.doAfterTextChanged(onEdit)
    }

    private fun edit(position: Int, name: String, value: String) {
        // The position is NO_POSITION (-1) while the row is being removed or is unbound, and the
        // edit is dropped.
        if (position < 0) return
        if (position < values.size) {
            // Clearing the name leaves an empty map in place instead of removing the row, so later
            // positions keep their entries.
            values[position] = if (name.isEmpty()) emptyMap() else mapOf(name to value)
        } else if (name.isNotEmpty()) {
            // Example: two headers show rows 0 to 2. Typing "X" in row 2 makes the list size 3,
            // and notifyItemInserted(3) adds a new blank row 3 while row 2 keeps its text. A value
            // typed before any name is not stored, but it is picked up once the name is typed,
            // since both fields are read.
            values.add(mapOf(name to value))
            notifyItemInserted(values.size)
        }
    }
}
