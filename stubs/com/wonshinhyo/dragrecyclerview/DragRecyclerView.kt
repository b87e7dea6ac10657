// Stand-in for com.wonshinhyo:dragrecyclerview (not served): only the members this app calls, on androidx ItemTouchHelper.
package com.wonshinhyo.dragrecyclerview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

open class DragHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

/** Keeps the rows in [data]; a drag moves the item there and ends in [onDrop], a swipe removes it. */
abstract class DragAdapter(val context: Context, val data: MutableList<*>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var swipeEnabled = false
    private var handleDragEnabled = false
    private var longPressDragEnabled = true
    internal var helper: ItemTouchHelper? = null

    fun setSwipeEnabled(enabled: Boolean) { swipeEnabled = enabled }

    /** With this on, pressing a row starts its drag at once. */
    fun setHandleDragEnabled(enabled: Boolean) { handleDragEnabled = enabled }

    fun setLongPressDragEnabled(enabled: Boolean) { longPressDragEnabled = enabled }

    /** Called once a drag ends, with the item's first and last positions. */
    open fun onDrop(from: Int, to: Int) {}

    override fun getItemCount() = data.size

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.setOnTouchListener { _, e ->
            if (handleDragEnabled && e.actionMasked == MotionEvent.ACTION_DOWN) helper?.startDrag(holder)
            false
        }
    }

    internal val callback = object : ItemTouchHelper.Callback() {
        private var from = -1
        private var to = -1

        override fun getMovementFlags(rv: RecyclerView, vh: RecyclerView.ViewHolder) = makeMovementFlags(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN,
            if (swipeEnabled) ItemTouchHelper.START or ItemTouchHelper.END else 0,
        )

        override fun isLongPressDragEnabled() = longPressDragEnabled

        override fun isItemViewSwipeEnabled() = swipeEnabled

        override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val f = vh.bindingAdapterPosition
            val t = target.bindingAdapterPosition
            if (f < 0 || t < 0) return false
            @Suppress("UNCHECKED_CAST")
            (data as MutableList<Any?>).add(t, data.removeAt(f))
            notifyItemMoved(f, t)
            if (from < 0) from = f
            to = t
            return true
        }

        override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {
            val p = vh.bindingAdapterPosition
            if (p >= 0) {
                data.removeAt(p)
                notifyItemRemoved(p)
            }
        }

        override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
            super.clearView(rv, vh)
            if (from >= 0 && from != to) onDrop(from, to)
            from = -1
        }
    }
}

open class DragRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    RecyclerView(context, attrs, defStyle) {

    /** Shows the adapter's rows (in a vertical list unless a layout manager is set) and lets them be dragged. */
    fun setAdapter(adapter: DragAdapter) {
        if (layoutManager == null) layoutManager = LinearLayoutManager(context)
        super.setAdapter(adapter)
        adapter.helper = ItemTouchHelper(adapter.callback).also { it.attachToRecyclerView(this) }
    }
}
