/*
 * Binds a list of users into item_user rows, filling each row with the name, an age and city line,
 * a score label and a thumbnail that Glide loads. The list can be replaced through the users
 * setter, which redraws every row. It can also be extended by addUsers, which notifies only the
 * inserted range. A click on a row goes to the optional listener together with the row's adapter
 * position.
 */
package ru.pelvonor.findclone.presentation.result

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.item_user.view.*
import ru.pelvonor.findclone.R
import ru.pelvonor.findclone.data.model.User
import ru.pelvonor.findclone.utils.CommonUtils

class UserAdapter(users: List<User>) : RecyclerView.Adapter<UserAdapter.ViewHolder>() {

    /**
     * Backing list; the users property reads and replaces it.
     */
    private var userList: List<User> = users

    var users: List<User>
        get() = userList
        set(value) {
            userList = value
            notifyDataSetChanged()
        }

    /**
     * While null, row clicks do nothing.
     */
    var onItemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserAdapter.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_user, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return users.size
    }

    override fun onBindViewHolder(holder: UserAdapter.ViewHolder, position: Int) {
        holder.itemView.apply {
            user_name.text = users[position].firstname

            // Age and city join as "25, Moscow", either one alone stands alone, and neither gives
            // an empty line.
            var info = users[position].age?.toString() ?: ""
            users[position].city?.let {
                info += if (info.isEmpty()) it else ", $it"
            }
            user_info.text = info
            user_score.text = "Совпадение: ${users[position].score}"

            Glide.with(context).load(CommonUtils.imageFrom(users[position].thumbnail)).into(user_photo)
        }
    }

    fun addUsers(newUsers: List<User>) {
        // The start is taken before appending: with 8 held and 4 added, rows 8 to 11 are notified.
        val position = userList.size
        userList = userList + newUsers
        notifyItemRangeInserted(position, newUsers.size)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                // adapterPosition may be RecyclerView.NO_POSITION if the click lands while the
                // item is being removed or rebound; such a click is dropped.
                if (adapterPosition != RecyclerView.NO_POSITION) onItemClickListener?.onItemClick(it, adapterPosition)
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

}
