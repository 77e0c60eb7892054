/*
 * Shows a list of History records in a RecyclerView, one inflated row per record with its date and
 * a thumbnail loaded through Glide. The backing list can be swapped wholesale or extended at its
 * end, and each path sends RecyclerView the matching change notice so rows redraw. Row clicks go
 * to the optional listener with the row's current adapter position.
 */
package ru.pelvonor.findclone.presentation.other

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.android.synthetic.main.item_history.view.*

import ru.pelvonor.findclone.R
import ru.pelvonor.findclone.data.model.History
import ru.pelvonor.findclone.utils.CommonUtils

class HistoryAdapter(history: List<History>) : RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {

    /**
     * Only setHistory and addHistories change this reference, and getHistory returns it as is.
     */
    private var items: List<History> = history
    var onItemClickListener: OnItemClickListener? = null

    fun getHistory(): List<History> = items

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: HistoryAdapter.ViewHolder, position: Int) {
        // date is stored in seconds
        holder.itemView.history_date.text = SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.getDefault())
            .format(items[position].date * 1000)
        Glide.with(holder.itemView.context).load(CommonUtils.imageFrom(items[position].thumbnail)).into(holder.itemView.history_photo)
    }

    /**
     * Replaces every row at once, so the whole list is redrawn.
     */
    fun setHistory(history: List<History>) {
        this.items = history
        notifyDataSetChanged()
    }

    /**
     * The start index is read before appending. For example, 10 existing items plus 5 new ones
     * notify an insert at index 10 with a count of 5. The += builds a new list, so the caller's
     * list is left unchanged.
     */
    fun addHistories(history: List<History>) {
        val positionStart = this.items.size
        this.items += history
        notifyItemRangeInserted(positionStart, history.size)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // adapterPosition can be NO_POSITION (-1) while a row is being removed; such a click
            // is dropped.
            itemView.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) onItemClickListener?.onItemClick(it, adapterPosition) }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

}
