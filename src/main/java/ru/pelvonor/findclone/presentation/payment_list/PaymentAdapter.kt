/*
 * Renders a list of Order records as cards in a RecyclerView and reports taps by adapter position
 * to one optional listener. Each row shows the order's name, period, quantity and amount. The card
 * of the order whose id equals the current profile's paymentType is tinted with the active colour,
 * and every other card is white. The backing list is swapped as a whole through setPayments, and
 * the owner reads that same list back through getPayments to resolve a tapped position into an
 * Order.
 */
package ru.pelvonor.findclone.presentation.payment_list

import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ru.pelvonor.findclone.MyApplication
import ru.pelvonor.findclone.R
import ru.pelvonor.findclone.data.model.Order

class PaymentAdapter(
        private var payments: List<Order>
) : RecyclerView.Adapter<PaymentAdapter.ViewHolder>() {

    /**
     * Only one listener is held, and each set replaces the previous one. Until one is set, taps
     * are ignored.
     */
    private var onItemClickListener: OnItemClickListener? = null

    inner class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION (-1) while the item is being removed or
                // rebound; such a tap is dropped, so listeners can index the list with it.
                if (onItemClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    onItemClickListener!!.onItemClick(it, adapterPosition)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        // attachToRoot is false because the RecyclerView attaches the returned item view itself.
        val view = inflater.inflate(R.layout.item_payment, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return payments.size
    }

    /**
     * Both branches below set the card colour, so a recycled holder never keeps the highlight of
     * the item it showed before.
     */
    override fun onBindViewHolder(holder: ViewHolder, pos: Int) {
        holder.itemView.findViewById<TextView>(R.id.title).text = payments[pos].name + " (" + payments[pos].period + " дней)"
        holder.itemView.findViewById<TextView>(R.id.quantity).text = payments[pos].quantity.toString()
        holder.itemView.findViewById<TextView>(R.id.amount).text = payments[pos].amount.toString() + " руб."
        // A missing profile makes the left side null, so no card is highlighted. For example,
        // paymentType 3 and an order id of 3 give the active colour.
        if (MyApplication.instance.profile?.paymentType == payments[pos].id) {
            holder.itemView.findViewById<CardView>(R.id.card_view)
                    .setCardBackgroundColor(
                            holder.itemView.context.resources.getColor(
                                    R.color.colorPaymentActive
                            )
                    )
        } else {
            holder.itemView.findViewById<CardView>(R.id.card_view)
                    .setCardBackgroundColor(
                            holder.itemView.context.resources.getColor(
                                    R.color.colorWhite
                            )
                    )
        }
    }

    interface OnItemClickListener {
        fun onItemClick(v: View, pos: Int)
    }

    /**
     * The reference is replaced, not copied. notifyDataSetChanged rebinds every visible row.
     */
    fun setPayments(payments: List<Order>) {
        this.payments = payments
        this.notifyDataSetChanged()
    }

    /**
     * Returns the exact list being bound, so a position from a click indexes the same Order.
     */
    fun getPayments(): List<Order> {
        return payments
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

}
