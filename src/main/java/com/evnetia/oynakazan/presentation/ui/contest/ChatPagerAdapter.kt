/*
 * Serves a two-page ViewPager. The first page holds the chat message RecyclerView, and the second
 * is the chat_hidden_view layout with nothing attached to it. The message adapter and layout
 * manager are built once and reused, so a recreated first page reattaches the same messages.
 * scrollToLatest has an effect only after instantiateItem has bound page 0.
 */
package com.evnetia.oynakazan.presentation.ui.contest

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.oynakazanapp.android.R

class ChatPagerAdapter(
    context: Context
) : PagerAdapter() {

    /**
     * Set when page 0 is created. destroyItem does not clear it.
     */
    private var recyclerView: RecyclerView? = null
    private val inflater = LayoutInflater.from(context)
    val messageAdapter by lazy { ContestMessageAdapter() }
    private val linearLayoutManager by lazy { LinearLayoutManager(context) }

    fun scrollToLatest(isNewMessage: Boolean) {
        if(isNewMessage) {
            recyclerView?.let {
                // Only follow new messages when the user is near the bottom
                val lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition()
                // Example: 50 messages give lastIndex 49. A last visible position of 45 leaves a
                // gap of 4, so the list scrolls; 44 leaves 5, so it does not. NO_POSITION, which
                // is returned before any layout, also scrolls.
                if(lastVisibleItemPosition == RecyclerView.NO_POSITION || messageAdapter.messages.lastIndex - lastVisibleItemPosition <= 4) {
                    // Posted so the scroll runs after the pending layout of the inserted row.
                    recyclerView?.post {
                        if(messageAdapter.messages.size > 0) {
                            recyclerView?.scrollToPosition(messageAdapter.messages.size - 1)
                        }
                    }
                }
            }
        }
        else {
            // Any other call jumps to the end, whatever the current position.
            recyclerView?.post {
                if(messageAdapter.messages.size > 0) {
                    recyclerView?.scrollToPosition(messageAdapter.messages.size - 1)
                }
            }
        }
    }

    override fun getCount(): Int = 2

    /**
     * instantiateItem returns the page view itself as its key, so a direct comparison matches
     * them.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layout = when(position) {
            0 -> inflater.inflate(R.layout.chat_list_view, container, false)
            1 -> inflater.inflate(R.layout.chat_hidden_view, container, false)
            else -> inflater.inflate(R.layout.chat_hidden_view, container, false)
        }

        if(position == 0) {
            recyclerView = layout.findViewById<RecyclerView>(R.id.recycler_view)
            recyclerView?.apply {
                setHasFixedSize(true)
                layoutManager = linearLayoutManager
                adapter = messageAdapter
            }
        }

        container.addView(layout)
        return layout
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
