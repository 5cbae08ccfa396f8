/*
 * Backs the chat RecyclerView with an in-memory message list, one message_item row per entry, each
 * showing a name, the text and a round avatar loaded through Glide. addMessage appends and
 * notifies, and it trims the head once the list reaches 100. ChatPagerAdapter reads messages to
 * pick its scroll target, so the list must stay in step with the notifications sent.
 */
package com.evnetia.oynakazan.presentation.ui.contest

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.oynakazanapp.android.R.id as ViewIds
import com.evnetia.oynakazan.domain.model.contest.ReceiveMessageModel
import com.evnetia.oynakazan.presentation.GlideRequestManagers
import com.oynakazanapp.android.R

class ContestMessageAdapter : RecyclerView.Adapter<ViewHolder>() {

    /**
     * Replaced with a new list on trim, so a reference held from before a trim goes stale.
     */
    var messages = mutableListOf<ReceiveMessageModel>()
        private set

    class MessageViewHolder(
        private val itemRoot: View
    ) : ViewHolder(itemRoot) {

        /**
         * Views are looked up on each bind. A failed avatar load falls back to empty_avatar,
         * center-cropped.
         */
        fun bind(model: ReceiveMessageModel) {
            itemRoot.findViewById<AppCompatTextView>(ViewIds.text_name).text = model.resolveDisplayName(itemRoot.context)
            itemRoot.findViewById<AppCompatTextView>(ViewIds.text_message).text = model.message
            itemRoot.findViewById<ImageView>(ViewIds.image_avatar).setBackgroundResource(R.drawable.oval)

            if(model.isMe) {
                // Own avatar is never cached so changes show up at once
                val errorRequest = GlideRequestManagers.get(itemRoot).asDrawable().load(R.drawable.empty_avatar).centerCrop()
                GlideRequestManagers.get(itemRoot).asDrawable()
                    .error(errorRequest)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(model.avatar)
                    .centerCrop()
                    .circleCrop()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(itemRoot.findViewById<ImageView>(ViewIds.image_avatar))
            }
            else {
                // Other users' avatars keep Glide's default memory and disk caching.
                val errorRequest = GlideRequestManagers.get(itemRoot).asDrawable().load(R.drawable.empty_avatar).centerCrop()
                GlideRequestManagers.get(itemRoot).asDrawable()
                    .error(errorRequest)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(model.avatar)
                    .centerCrop()
                    .circleCrop()
                    .into(itemRoot.findViewById<ImageView>(ViewIds.image_avatar))
            }
        }
    }

    fun addMessage(item: ReceiveMessageModel) {
        messages.add(item)
        notifyItemInserted(messages.size - 1)
        // Drop the oldest messages once the list gets long
        if(messages.size == 100) {
            messages = messages.asSequence().drop(20).toMutableList()
            // Removal is reported after the insert and matches the 20 rows dropped from the front,
            // shifting every remaining position down by 20.
            notifyItemRangeRemoved(0, 20)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.message_item, parent, false)
        return MessageViewHolder(itemView)
    }

    /**
     * Every holder comes from onCreateViewHolder as a MessageViewHolder, so the cast always
     * matches.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        (holder as? MessageViewHolder)?.bind(messages[position])
    }

    /**
     * Delegating to the base sends payload binds on to the two-argument version, so every bind
     * redraws the whole row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        super.onBindViewHolder(holder, position, payloads)
    }

    override fun getItemCount(): Int {
        return messages.size
    }
}
