/*
 * Shows leaderboard rows in a RecyclerView. Each row looks one of three ways: a blank placeholder,
 * the current user's own row with a gradient background, or a plain row. The four colors are
 * resolved once in the constructor, and onBindViewHolder passes them to ProfileViewHolder.bind,
 * which picks the look from isEmpty and isMe. The list is replaced by assigning items, and each
 * assignment redraws every row.
 */
package com.evnetia.oynakazan.presentation.ui.home.leaderboard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.evnetia.oynakazan.presentation.GlideRequestManagers
import com.evnetia.oynakazan.presentation.model.SiralamaProfileModel
import com.evnetia.oynakazan.presentation.model.getNonEmptyName
import com.evnetia.oynakazan.presentation.ui.formatPrice
import com.evnetia.oynakazan.presentation.ui.makeInvisible
import com.evnetia.oynakazan.presentation.ui.show
import com.evnetia.oynakazan.presentation.ui.spToPx
import com.oynakazanapp.android.R
import com.oynakazanapp.android.R.id as ViewIds
import kotlin.properties.Delegates

class LeaderboardAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Colors are looked up once here so each bind reuses them instead of resolving resources for
     * every row.
     */
    private val colorWhite = ContextCompat.getColor(context, R.color.white)
    private val colorPurple = ContextCompat.getColor(context, R.color.purple)
    private val colorGrayish = ContextCompat.getColor(context, R.color.grayish)
    private val colorAccent = ContextCompat.getColor(context, R.color.accentColor)

    /**
     * Only assigning a new list fires the observer. The observer ignores old and new values, so
     * even assigning an equal list triggers a full notifyDataSetChanged.
     */
    var items: List<SiralamaProfileModel> by Delegates.observable(emptyList()) { _, _, _ ->
        notifyDataSetChanged()
    }


    /**
     * The holder caches no views. Each bind looks up every child with findViewById.
     */
    class ProfileViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * From onBindViewHolder these are white, purple, grayish and accent. firstColor is the
         * background of blank and plain rows and the text color of the user's own row.
         */
        fun bind(model: SiralamaProfileModel,
                 firstColor: Int,
                 orderColor: Int,
                 nameColor: Int,
                 amountColor: Int) {

            // Holders are recycled, so every branch resets each property another branch may have
            // changed: visibility, background and text colors. Otherwise a reused own-user row
            // would keep its gradient.
            if (model.isEmpty) {

                itemView.findViewById<View>(ViewIds.divider_bottom).makeInvisible()

                itemView.findViewById<ImageView>(ViewIds.image_avatar).makeInvisible()
                // Clearing the drawable first removes a gradient left by an earlier isMe bind
                // before the flat color is set.
                itemView.findViewById<ConstraintLayout>(ViewIds.layout_profile_item).background = null
                itemView.findViewById<ConstraintLayout>(ViewIds.layout_profile_item).setBackgroundColor(firstColor)
                itemView.findViewById<AppCompatTextView>(ViewIds.text_order).setTextColor(orderColor)
                itemView.findViewById<AppCompatTextView>(ViewIds.text_name).setTextColor(nameColor)
                itemView.findViewById<AppCompatTextView>(ViewIds.text_amount).setTextColor(amountColor)
                // Texts are emptied so a recycled row doesn't show the previous user's order, name
                // or amount.
                itemView.findViewById<AppCompatTextView>(ViewIds.text_order).text = ""
                itemView.findViewById<AppCompatTextView>(ViewIds.text_name).text = ""
                itemView.findViewById<AppCompatTextView>(ViewIds.text_amount).text = ""

            } else {

                // show() undoes the makeInvisible from an earlier blank bind of this holder.
                itemView.findViewById<View>(ViewIds.divider_bottom).show()

                itemView.findViewById<ImageView>(ViewIds.image_avatar).show()

                // The user's own row gets the gradient, and all three texts use firstColor (white)
                // so they stay readable on it.
                if (model.isMe) {

                    itemView.findViewById<ConstraintLayout>(ViewIds.layout_profile_item).background = ContextCompat.
                            getDrawable(itemView.context!!, R.drawable.primary_gradient_background_h)

                    itemView.findViewById<AppCompatTextView>(ViewIds.text_order).setTextColor(firstColor)
                    itemView.findViewById<AppCompatTextView>(ViewIds.text_name).setTextColor(firstColor)
                    itemView.findViewById<AppCompatTextView>(ViewIds.text_amount).setTextColor(firstColor)


                } else {

                    itemView.findViewById<ConstraintLayout>(ViewIds.layout_profile_item).background = null
                    itemView.findViewById<ConstraintLayout>(ViewIds.layout_profile_item).setBackgroundColor(firstColor)
                    itemView.findViewById<AppCompatTextView>(ViewIds.text_order).setTextColor(orderColor)
                    itemView.findViewById<AppCompatTextView>(ViewIds.text_name).setTextColor(nameColor)
                    itemView.findViewById<AppCompatTextView>(ViewIds.text_amount).setTextColor(amountColor)

                }

                // The order is shown as given. The view model numbers rows from index + 1, so the
                // first row shows "1".
                itemView.findViewById<AppCompatTextView>(ViewIds.text_order).text = model.order.toString()

                itemView.findViewById<AppCompatTextView>(ViewIds.text_name).text = model.getNonEmptyName(itemView.context!!)

                // Text sizes of 18 sp and 16 sp are converted to pixels before they are passed to
                // formatPrice together with the amount and currency.
                itemView.findViewById<AppCompatTextView>(ViewIds.text_amount).text = formatPrice(itemView.context!!, 18.spToPx(), 16.spToPx(), model.amount, model.currency)
                // The oval background sits behind the avatar image.
                itemView.findViewById<ImageView>(ViewIds.image_avatar).setBackgroundResource(R.drawable.oval)

                // The empty_avatar image loads as a thumbnail and is shown until model.image
                // arrives. The image then cross-fades in, circle-cropped into the same ImageView.
                GlideRequestManagers.get(itemView)
                        .asDrawable()
                        .thumbnail(
                                GlideRequestManagers
                                        .get(itemView)
                                        .asDrawable()
                                        .load(R.drawable.empty_avatar)
                                        .centerCrop()
                        )
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(model.image)
                        .centerCrop()
                        .circleCrop()
                        .into(itemView.findViewById<ImageView>(ViewIds.image_avatar))
            }
        }
    }


    /**
     * Every row uses the same layout, so viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = LayoutInflater.from(parent.context).inflate(R.layout.siralama_profile_item, parent, false)
        return ProfileViewHolder(layout)
    }

    /**
     * Only ProfileViewHolder is ever created, so the type check always passes here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ProfileViewHolder) {
            holder.bind(items[position], colorWhite, colorPurple, colorGrayish, colorAccent)
        }
    }

    /**
     * This forwards to super, which calls the two-argument onBindViewHolder. A partial update with
     * payloads therefore does a full bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        super.onBindViewHolder(holder, position, payloads)
    }

    /**
     * The count includes any blank trailing entry the list carries.
     */
    override fun getItemCount(): Int = items.size
}
