/*
 * Shows stored messages as swipeable rows in a RecyclerView, in either an active or an archive
 * mode. The rows come from a local list built from the Realm query results, not from the live
 * results themselves. onBindViewHolder fills each row with the recipients' avatar, names, text and
 * date, colours the date, and wires the swipe actions. The duplicate, archive, unarchive and
 * delete actions each open the default Realm, write inside a transaction and close it. Archive,
 * unarchive and delete then drop the row from the local list and notify its removal, while
 * reloadMessages rebuilds the whole list from the query.
 */
package com.zentetro.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.daimajia.swipe.SwipeLayout
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter
import com.zentetro.android.R
import com.zentetro.android.realm.Message
import com.zentetro.android.utils.copy
import com.zentetro.android.utils.exists
import com.zentetro.android.utils.format
import com.zentetro.android.utils.hide
import com.zentetro.android.utils.show

import io.realm.Realm
import io.realm.RealmResults

import java.util.Date

import kotlinx.android.synthetic.main.layout_home_message.view.*

class MessageRecyclerAdapter(private val context: Context,
                             private val rlmMessages: RealmResults<Message>,
                             private val isArchive: Boolean) : RecyclerSwipeAdapter<RecyclerView.ViewHolder>() {

    // Local list that backs every position and count; rows are removed from it directly, so it
    // changes only through those removals or reloadMessages.
    private var messages = rlmMessages.copy()

    // View id the swipe adapter uses to find the SwipeLayout inside each row.
    override fun getSwipeLayoutResourceId(position: Int) = R.id.swipeRevealLayout

    override fun getItemCount(): Int {
        // Counts the local list, so a removal made in a click handler shows up at once, without
        // waiting for the query results to change.
        return messages.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = messages[position]

        // More than one recipient shows the group letter; setImageResource(0) clears any picture
        // left behind by a recycled row.
        if (message.recipients.size > 1) {
            holder.itemView.recipientLetter.show()
            holder.itemView.recipientImageView.setImageResource(0)
            holder.itemView.recipientLetter.text = context.getString(R.string.group_letter_prefix)
        } else {
            val recipient = message.recipients[0]
            val picture = recipient?.picture

            // A picture path is used only when the Uri it names exists; otherwise the row falls
            // back to the recipient's letters.
            if (picture != null && Uri.parse(picture).exists()) {
                holder.itemView.recipientLetter.hide()
                holder.itemView.recipientImageView.setImageURI(Uri.parse(picture))
            } else {
                holder.itemView.recipientLetter.show()
                holder.itemView.recipientImageView.setImageResource(0)
                holder.itemView.recipientLetter.text = recipient?.firstLetters
            }
        }

        // Names are joined with ", ", so recipients A and B show as "A, B".
        holder.itemView.messageRecipients.text = message.recipients.joinToString(", ") { it.displayName as CharSequence }
        holder.itemView.messageContent.text = message.message

        holder.itemView.main_view.setOnClickListener {
            val intent = Intent(context, AddActivity::class.java)

            intent.putExtra("message_id", message.id)
            context.startActivity(intent)
        }

        holder.itemView.messageMonth.text = message.date.format("MMM")
        holder.itemView.messageDay.text = message.date.format("d")

        // Ties this row's open or closed swipe state to its position in the item manager.
        mItemManger.bindView(holder.itemView.swipeRevealLayout, position)
        holder.itemView.swipeRevealLayout.showMode = SwipeLayout.ShowMode.LayDown

        holder.itemView.swipeRevealLayout.addSwipeListener(object: SwipeLayout.SwipeListener {
            override fun onStartClose(layout: SwipeLayout?) {}

            override fun onUpdate(layout: SwipeLayout?, leftOffset: Int, topOffset: Int) {}

            override fun onHandRelease(layout: SwipeLayout?, xvel: Float, yvel: Float) {}

            override fun onOpen(layout: SwipeLayout?) {}

            override fun onStartOpen(layout: SwipeLayout?) {
                // Opening one row closes every other row, so only one row shows its actions at a
                // time.
                mItemManger.closeAllExcept(layout)
            }

            override fun onClose(layout: SwipeLayout?) {}
        })

        // Archived rows are always grey and hide the type icon and the archive action, leaving
        // unarchive visible.
        if (isArchive) {
            holder.itemView.messageDateContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.colorLighterGrey))
            holder.itemView.messageMonth.setTextColor(ContextCompat.getColor(context, R.color.colorGrey))
            holder.itemView.messageDay.setTextColor(ContextCompat.getColor(context, R.color.colorGrey))
            holder.itemView.messageIcon.hide()
            holder.itemView.action_archive.hide()
        } else {
            // White is the default tint; the future-date branch below overrides it with grey, so
            // this line must come before that branch.
            holder.itemView.messageIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorWhite))

            // Today is checked before the past, because a message earlier today is also below the
            // current time; a message dated yesterday takes the second branch, and one dated
            // tomorrow takes the grey branch.
            if (DateUtils.isToday(message.date.time)) {
                holder.itemView.messageDateContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
                holder.itemView.messageMonth.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
                holder.itemView.messageDay.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
                holder.itemView.messageIcon.setBackgroundResource(R.drawable.home_date_icon_background)
            } else if (message.date.time < Date().time) {
                holder.itemView.messageDateContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryLight))
                holder.itemView.messageMonth.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
                holder.itemView.messageDay.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
                holder.itemView.messageIcon.setBackgroundResource(R.drawable.home_date_icon_background)
            } else {
                holder.itemView.messageDateContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.colorLighterGrey))
                holder.itemView.messageMonth.setTextColor(ContextCompat.getColor(context, R.color.colorGrey))
                holder.itemView.messageDay.setTextColor(ContextCompat.getColor(context, R.color.colorGrey))
                holder.itemView.messageIcon.setBackgroundResource(R.drawable.home_date_icon_background_disabled)
                holder.itemView.messageIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorGrey))
            }

            // The icon is shown again before setIcon because a recycled row may have hidden it;
            // setIcon can hide it once more.
            holder.itemView.messageIcon.show()
            setIcon(holder.itemView, message)
            holder.itemView.action_unarchive.hide()
        }

        holder.itemView.action_snooze.visibility = View.GONE
        holder.itemView.action_snooze.setOnClickListener {  }
        holder.itemView.action_duplicate.setOnClickListener {
            val realm = Realm.getDefaultInstance()
            // The message is read again by id from the freshly opened Realm, and copyFromRealm
            // detaches it, so clearing the id does not touch the stored message.
            var cloneMessage = realm.where(Message::class.java).equalTo("id", message.id).findFirst()!!
            cloneMessage = realm.copyFromRealm(cloneMessage)
            cloneMessage.id = null
            // read the id once before the copy is stored
            cloneMessage.id
            realm.beginTransaction()
            realm.insertOrUpdate(cloneMessage)
            realm.commitTransaction()
            realm.close()

            val intent = Intent(context, AddActivity::class.java)
            intent.putExtra("message_id", cloneMessage.id!!)
            context.startActivity(intent)
        }
        // Flags the message as archived and writes it inside a transaction, then removes it from
        // the list on screen.
        holder.itemView.action_archive.setOnClickListener {
            val realm = Realm.getDefaultInstance()
            realm.beginTransaction()
            message.isArchive = true
            realm.insertOrUpdate(message)
            realm.commitTransaction()
            realm.close()
            // The row is found by id; if no match is found, find returns null and remove leaves
            // the list unchanged.
            messages.remove(messages.find { it.id == message.id })

            // holder.layoutPosition is used instead of the bound position, because earlier
            // removals shift the rows without rebinding them, which leaves the captured position
            // stale.
            notifyItemRemoved(holder.layoutPosition)
            mItemManger.closeAllItems()
        }
        // Same steps as archiving, with the flag cleared, so the row also leaves this list.
        holder.itemView.action_unarchive.setOnClickListener {
            val realm = Realm.getDefaultInstance()
            realm.beginTransaction()
            message.isArchive = false
            realm.insertOrUpdate(message)
            realm.commitTransaction()
            realm.close()
            messages.remove(messages.find { it.id == message.id })

            notifyItemRemoved(holder.layoutPosition)
            mItemManger.closeAllItems()
        }
        holder.itemView.action_delete.setOnClickListener {
            val realm = Realm.getDefaultInstance()
            realm.beginTransaction()
            // The stored message is found by id and deleted only if it still exists.
            realm.where(Message::class.java).equalTo("id", message.id).findFirst()?.deleteFromRealm()
            realm.commitTransaction()
            realm.close()
            messages.remove(messages.find { it.id == message.id })

            notifyItemRemoved(holder.layoutPosition)
            mItemManger.closeAllItems()
        }
    }

    // Picks the row's icon from the message type: auto-send first, then repeat, then snooze, and
    // hides the icon when none applies.
    private fun setIcon(itemView: View, message: Message) {
        // Resets the rotation, because a recycled row may still carry the -30 degree tilt of a
        // send icon.
        itemView.messageIcon.rotation = 0F

        if (message.autoSend) {
            itemView.messageIcon.setImageResource(R.drawable.ic_send_white_24dp)
            itemView.messageIcon.rotation = -30F
        } else if (message.repeatType != Message.REPEAT_NONE) {
            itemView.messageIcon.setImageResource(R.drawable.ic_repeat_white_24dp)
        } else if (message.snooze != Message.SNOOZE_NONE) {
            itemView.messageIcon.setImageResource(R.drawable.ic_scheduledicon)
        } else {
            itemView.messageIcon.hide()
        }
    }

    // Inflates each row without attaching it, then gives it full width and content height.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_home_message, parent, false)

        view.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        return object: RecyclerView.ViewHolder(view) {}
    }

    // Rebuilds the local list from the query results and rebinds every row, picking up changes
    // made outside this adapter.
    fun reloadMessages() {
        messages = rlmMessages.copy()
        notifyDataSetChanged()
    }
}
