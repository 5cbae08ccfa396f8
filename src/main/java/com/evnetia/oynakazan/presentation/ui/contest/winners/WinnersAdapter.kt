/*
 * Shows contest winners in a RecyclerView, one row per StageProfileModel, with each row's layout
 * chosen from the model's stage string. Assigning items refreshes the whole list. getItemViewType
 * turns each stage string into a StageType ordinal, onCreateViewHolder inflates the matching
 * kazanan layout for that ordinal, and onBindViewHolder fills that holder with the name, formatted
 * amount and avatar. All three mappings must cover the same stages, because a stage, view type or
 * holder class missing from any one of them throws RuntimeException during layout.
 */
package com.evnetia.oynakazan.presentation.ui.contest.winners

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.evnetia.oynakazan.presentation.GlideRequestManagers
import com.evnetia.oynakazan.presentation.model.StageProfileModel
import com.evnetia.oynakazan.presentation.ui.formatPrice
import com.evnetia.oynakazan.presentation.ui.spToPx
import com.oynakazanapp.android.R
import kotlin.properties.Delegates

/**
 * Takes no constructor parameters, so all data arrives through the items property and a new
 * adapter shows nothing until items is assigned.
 */
class WinnersAdapter(
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These pixel sizes are computed once, when the adapter is constructed, and the same values
     * are passed to every bind rather than converted again per row.
     */
    private val currencyTextSize = 14.spToPx()
    private val largeCurrencyTextSize = 16.spToPx()
    /**
     * The 18sp amount size and 14sp currency size go to every non-empty stage except ONE.
     */
    private val amountTextSize = 18.spToPx()
    private val largeAmountTextSize = 35.spToPx()

    /**
     * Every assignment calls notifyDataSetChanged and rebinds all visible rows, even when the new
     * list is the same or equal, so there is no diffing or per-item animation. Changes made inside
     * a mutable list after it is assigned stay unseen until items is assigned again.
     */
    var items: List<StageProfileModel> by Delegates.observable(listOf()) { _, _, _ ->
        notifyDataSetChanged()
    }

    /**
     * Returns zero for the initial empty list, so no holder is created before items is set.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Returns the StageType ordinal as the view type, and onCreateViewHolder switches on the same
     * ordinals. Reordering StageType entries changes the numbers, but both sides stay consistent
     * because both read ordinal.
     */
    override fun getItemViewType(position: Int): Int {
        // Compares the stage string for exact equality with each stageName. For example, a model
        // whose stage equals StageType.TWO_TOP.stageName gets TWO_TOP.ordinal here and a
        // TwoTopViewHolder later. Any other string, including one that differs only in letter
        // case, falls to the else branch and throws while RecyclerView is laying out.
        return when (items[position].stage) {
            StageType.ONE.stageName -> StageType.ONE.ordinal
            StageType.EMPTY.stageName -> StageType.EMPTY.ordinal
            StageType.TWO.stageName -> StageType.TWO.ordinal
            StageType.TWO_TOP.stageName -> StageType.TWO_TOP.ordinal
            StageType.TWO_MIDDLE.stageName -> StageType.TWO_MIDDLE.ordinal
            StageType.TWO_BOTTOM.stageName -> StageType.TWO_BOTTOM.ordinal
            StageType.THREE.stageName -> StageType.THREE.ordinal
            StageType.THREE_TOP.stageName -> StageType.THREE_TOP.ordinal
            StageType.THREE_MIDDLE.stageName -> StageType.THREE_MIDDLE.ordinal
            StageType.THREE_BOTTOM.stageName -> StageType.THREE_BOTTOM.ordinal
            else -> throw RuntimeException("Unknown stage")
        }
    }

    /**
     * RecyclerView passes only view types that getItemViewType produced, so the else branch below
     * is reached only if a stage is added there but not here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Each branch inflates with attachToRoot false. The parent is still passed so the layout
        // params of the XML root are resolved, while RecyclerView itself adds the view when it
        // places the row.
        return when (viewType) {
            StageType.TWO.ordinal ->
                TwoWinnersViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.kazanan_2, parent, false)
                )

            StageType.TWO_TOP.ordinal ->
                TwoTopViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.kazanan_2_top, parent, false)
                )

            StageType.TWO_MIDDLE.ordinal ->
                TwoMiddleViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.kazanan_2_middle, parent, false)
                )

            StageType.TWO_BOTTOM.ordinal ->
                TwoBottomViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.kazanan_2_bottom, parent, false)
                )

            StageType.THREE.ordinal ->
                ThreeWinnersViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.kazanan_3, parent, false)
                )

            StageType.THREE_TOP.ordinal ->
                ThreeTopViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.kazanan_3_top, parent, false)
                )

            StageType.THREE_MIDDLE.ordinal ->
                ThreeMiddleViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.kazanan_3_middle, parent, false)
                )

            StageType.THREE_BOTTOM.ordinal ->
                ThreeBottomViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.kazanan_3_bottom, parent, false)
                )

            StageType.ONE.ordinal ->
                WinnerOneViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.kazanan_1, parent, false)
                )

            // The empty row gets its own layout but no data, because EmptyViewHolder.bindEmpty
            // leaves the inflated view untouched.
            StageType.EMPTY.ordinal -> EmptyViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.kazanan_empty, parent, false)
            )

            else -> throw RuntimeException("Unknown stage")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Binding dispatches on the holder's class, not on the item's stage. This works because a
        // holder is only reused for the view type it was created with. A stage-ONE row gets
        // largeAmountTextSize and largeCurrencyTextSize (35sp and 16sp). Every other non-empty row
        // gets amountTextSize and currencyTextSize (18sp and 14sp).
        when (holder) {
            is WinnerOneViewHolder -> holder.bind(items[position], largeAmountTextSize, largeCurrencyTextSize)
            is EmptyViewHolder -> holder.bindEmpty()
            is TwoWinnersViewHolder -> holder.bind(items[position], amountTextSize, currencyTextSize)
            is TwoTopViewHolder -> holder.bind(items[position], amountTextSize, currencyTextSize)
            is TwoMiddleViewHolder -> holder.bind(items[position], amountTextSize, currencyTextSize)
            is TwoBottomViewHolder -> holder.bind(items[position], amountTextSize, currencyTextSize)
            is ThreeWinnersViewHolder -> holder.bind(items[position], amountTextSize, currencyTextSize)
            is ThreeTopViewHolder -> holder.bind(items[position], amountTextSize, currencyTextSize)
            is ThreeMiddleViewHolder -> holder.bind(items[position], amountTextSize, currencyTextSize)
            is ThreeBottomViewHolder -> holder.bind(items[position], amountTextSize, currencyTextSize)
            else -> throw RuntimeException("Unknown stage")
        }
    }


    /**
     * Holder for stage ONE rows in the kazanan_1 layout. bind looks up text_name, text_amount and
     * image_avatar by id, so a layout missing any of them makes bind throw.
     */
    class WinnerOneViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        /**
         * Runs on every bind, including when a recycled holder is reused for another position, so
         * each view is set again from model and nothing from an earlier row survives.
         */
        fun bind(model: StageProfileModel, amountTextSize: Int, currencyTextSize: Int) {
            // The holder keeps no view references, so findViewById runs on each bind.
            itemView.findViewById<AppCompatTextView>(R.id.text_name).text = model.username
            itemView.findViewById<AppCompatTextView>(R.id.text_amount).apply {
                // The first size is largeAmountTextSize (35sp) and the second is a fixed
                // 16.spToPx(), so this row uses a larger first size than the other stages.
                text = formatPrice(
                    itemView.context,
                    amountTextSize,
                    16.spToPx(),
                    model.amount,
                    model.currency
                )
            }

            // Sets the oval drawable as the view background on every bind, and the bitmap Glide
            // loads below is drawn on top of it.
            itemView.findViewById<ImageView>(R.id.image_avatar).apply {
                setBackgroundResource(R.drawable.oval)
            }

            // The thumbnail request shows the empty_avatar drawable, center-cropped, while
            // model.avatar loads, and the cross-fade transition then swaps in the loaded bitmap.
            // Because into() targets the same ImageView the recycled holder used before, Glide
            // cancels that view's earlier request, so a slow load for an old position cannot land
            // in the new row.
            GlideRequestManagers.get(itemView).asBitmap()
                .thumbnail(GlideRequestManagers.get(itemView).asBitmap().load(R.drawable.empty_avatar).centerCrop())
                .transition(BitmapTransitionOptions.withCrossFade())
                .load(model.avatar).centerCrop().dontAnimate()
                .into(itemView.findViewById<ImageView>(R.id.image_avatar))
        }
    }

    /**
     * Holder for stage EMPTY rows, created from the kazanan_empty layout.
     */
    class EmptyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        /**
         * Does nothing and reads no model field, so the EMPTY row always shows exactly what the
         * layout inflated.
         */
        fun bindEmpty() {
        }
    }

    /**
     * Holder for stage TWO rows in the kazanan_2 layout, filled from the same three view ids as
     * the stage ONE holder.
     */
    class TwoWinnersViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        /**
         * Receives the converted 18sp and 14sp sizes from onBindViewHolder.
         */
        fun bind(model: StageProfileModel, amountTextSize: Int, currencyTextSize: Int) {
            itemView.findViewById<AppCompatTextView>(R.id.text_name).text = model.username
            itemView.findViewById<AppCompatTextView>(R.id.text_amount).apply {
                // The sizes are passed in the order amount size, then currency size, as
                // onBindViewHolder supplies them, so swapping these two lines would swap the pixel
                // values formatPrice receives.
                text = formatPrice(
                    itemView.context,
                    amountTextSize,
                    currencyTextSize,
                    model.amount,
                    model.currency
                )
            }

            // The background is reset on each bind, so it is present even if the view was changed
            // elsewhere before reuse.
            itemView.findViewById<ImageView>(R.id.image_avatar).apply {
                setBackgroundResource(R.drawable.oval)
            }

            // Loads model.avatar as a bitmap with empty_avatar as the interim thumbnail, and
            // replacing the request on a reused view cancels the previous one.
            GlideRequestManagers.get(itemView).asBitmap()
                .thumbnail(GlideRequestManagers.get(itemView).asBitmap().load(R.drawable.empty_avatar).centerCrop())
                .transition(BitmapTransitionOptions.withCrossFade())
                .load(model.avatar).centerCrop().dontAnimate()
                .into(itemView.findViewById<ImageView>(R.id.image_avatar))
        }
    }

    /**
     * Holder for stage TWO_TOP rows, inflated from kazanan_2_top.
     */
    class TwoTopViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        /**
         * Binding matches TwoWinnersViewHolder exactly, and only the inflated layout differs
         * between these holders.
         */
        fun bind(model: StageProfileModel, amountTextSize: Int, currencyTextSize: Int) {
            itemView.findViewById<AppCompatTextView>(R.id.text_name).text = model.username
            itemView.findViewById<AppCompatTextView>(R.id.text_amount).apply {
                text = formatPrice(
                    itemView.context,
                    amountTextSize,
                    currencyTextSize,
                    model.amount,
                    model.currency
                )
            }

            itemView.findViewById<ImageView>(R.id.image_avatar).apply {
                setBackgroundResource(R.drawable.oval)
            }

            GlideRequestManagers.get(itemView).asBitmap()
                .thumbnail(GlideRequestManagers.get(itemView).asBitmap().load(R.drawable.empty_avatar).centerCrop())
                .transition(BitmapTransitionOptions.withCrossFade())
                .load(model.avatar).centerCrop().dontAnimate()
                .into(itemView.findViewById<ImageView>(R.id.image_avatar))
        }
    }

    /**
     * Holder for stage TWO_MIDDLE rows, inflated from kazanan_2_middle.
     */
    class TwoMiddleViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        /**
         * Gets the plain 18sp and 14sp pixel sizes, and a missing text_name, text_amount or
         * image_avatar id in kazanan_2_middle makes this throw.
         */
        fun bind(model: StageProfileModel, amountTextSize: Int, currencyTextSize: Int) {
            itemView.findViewById<AppCompatTextView>(R.id.text_name).text = model.username
            itemView.findViewById<AppCompatTextView>(R.id.text_amount).apply {
                text = formatPrice(
                    itemView.context,
                    amountTextSize,
                    currencyTextSize,
                    model.amount,
                    model.currency
                )
            }

            itemView.findViewById<ImageView>(R.id.image_avatar).apply {
                setBackgroundResource(R.drawable.oval)
            }

            GlideRequestManagers.get(itemView).asBitmap()
                .thumbnail(GlideRequestManagers.get(itemView).asBitmap().load(R.drawable.empty_avatar).centerCrop())
                .transition(BitmapTransitionOptions.withCrossFade())
                .load(model.avatar).centerCrop().dontAnimate()
                .into(itemView.findViewById<ImageView>(R.id.image_avatar))
        }
    }

    /**
     * Holder for stage TWO_BOTTOM rows, inflated from kazanan_2_bottom.
     */
    class TwoBottomViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        /**
         * Sets the name, the formatted amount and the avatar again on each bind, so a recycled row
         * shows only the new model's data.
         */
        fun bind(model: StageProfileModel, amountTextSize: Int, currencyTextSize: Int) {
            itemView.findViewById<AppCompatTextView>(R.id.text_name).text = model.username
            itemView.findViewById<AppCompatTextView>(R.id.text_amount).apply {
                text = formatPrice(
                    itemView.context,
                    amountTextSize,
                    currencyTextSize,
                    model.amount,
                    model.currency
                )
            }

            itemView.findViewById<ImageView>(R.id.image_avatar).apply {
                setBackgroundResource(R.drawable.oval)
            }

            GlideRequestManagers.get(itemView).asBitmap()
                .thumbnail(GlideRequestManagers.get(itemView).asBitmap().load(R.drawable.empty_avatar).centerCrop())
                .transition(BitmapTransitionOptions.withCrossFade())
                .load(model.avatar).centerCrop().dontAnimate()
                .into(itemView.findViewById<ImageView>(R.id.image_avatar))
        }
    }

    /**
     * Holder for stage THREE rows, inflated from kazanan_3.
     */
    class ThreeWinnersViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        /**
         * Receives the plain sizes, while only the stage ONE row gets the 35sp and 16sp ones.
         */
        fun bind(model: StageProfileModel, amountTextSize: Int, currencyTextSize: Int) {
            itemView.findViewById<AppCompatTextView>(R.id.text_name).text = model.username
            itemView.findViewById<AppCompatTextView>(R.id.text_amount).apply {
                text = formatPrice(
                    itemView.context,
                    amountTextSize,
                    currencyTextSize,
                    model.amount,
                    model.currency
                )
            }

            itemView.findViewById<ImageView>(R.id.image_avatar).apply {
                setBackgroundResource(R.drawable.oval)
            }

            // The thumbnail drawable stays visible until model.avatar finishes loading, and the
            // cross-fade then shows the loaded bitmap center-cropped.
            GlideRequestManagers.get(itemView).asBitmap()
                .thumbnail(GlideRequestManagers.get(itemView).asBitmap().load(R.drawable.empty_avatar).centerCrop())
                .transition(BitmapTransitionOptions.withCrossFade())
                .load(model.avatar).centerCrop().dontAnimate()
                .into(itemView.findViewById<ImageView>(R.id.image_avatar))
        }
    }

    /**
     * Holder for stage THREE_TOP rows, inflated from kazanan_3_top.
     */
    class ThreeTopViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        /**
         * Reads only username, amount, currency and avatar from the model, so the stage string
         * matters only for choosing this holder.
         */
        fun bind(model: StageProfileModel, amountTextSize: Int, currencyTextSize: Int) {
            itemView.findViewById<AppCompatTextView>(R.id.text_name).text = model.username
            itemView.findViewById<AppCompatTextView>(R.id.text_amount).apply {
                text = formatPrice(
                    itemView.context,
                    amountTextSize,
                    currencyTextSize,
                    model.amount,
                    model.currency
                )
            }

            itemView.findViewById<ImageView>(R.id.image_avatar).apply {
                setBackgroundResource(R.drawable.oval)
            }

            GlideRequestManagers.get(itemView).asBitmap()
                .thumbnail(GlideRequestManagers.get(itemView).asBitmap().load(R.drawable.empty_avatar).centerCrop())
                .transition(BitmapTransitionOptions.withCrossFade())
                .load(model.avatar).centerCrop().dontAnimate()
                .into(itemView.findViewById<ImageView>(R.id.image_avatar))
        }
    }

    /**
     * Holder for stage THREE_MIDDLE rows, inflated from kazanan_3_middle.
     */
    class ThreeMiddleViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        /**
         * Looks each view up by id on every call, because no references are cached in the holder.
         */
        fun bind(model: StageProfileModel, amountTextSize: Int, currencyTextSize: Int) {
            itemView.findViewById<AppCompatTextView>(R.id.text_name).text = model.username
            itemView.findViewById<AppCompatTextView>(R.id.text_amount).apply {
                text = formatPrice(
                    itemView.context,
                    amountTextSize,
                    currencyTextSize,
                    model.amount,
                    model.currency
                )
            }

            itemView.findViewById<ImageView>(R.id.image_avatar).apply {
                setBackgroundResource(R.drawable.oval)
            }

            GlideRequestManagers.get(itemView).asBitmap()
                .thumbnail(GlideRequestManagers.get(itemView).asBitmap().load(R.drawable.empty_avatar).centerCrop())
                .transition(BitmapTransitionOptions.withCrossFade())
                .load(model.avatar).centerCrop().dontAnimate()
                .into(itemView.findViewById<ImageView>(R.id.image_avatar))
        }
    }

    /**
     * Holder for stage THREE_BOTTOM rows, inflated from kazanan_3_bottom, the last stage that
     * onCreateViewHolder maps.
     */
    class ThreeBottomViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        /**
         * Shares its bind steps with the other stage holders, so a change to how one row shows its
         * amount or avatar has to be repeated in each holder.
         */
        fun bind(model: StageProfileModel, amountTextSize: Int, currencyTextSize: Int) {
            itemView.findViewById<AppCompatTextView>(R.id.text_name).text = model.username
            itemView.findViewById<AppCompatTextView>(R.id.text_amount).apply {
                text = formatPrice(
                    itemView.context,
                    amountTextSize,
                    currencyTextSize,
                    model.amount,
                    model.currency
                )
            }

            itemView.findViewById<ImageView>(R.id.image_avatar).apply {
                setBackgroundResource(R.drawable.oval)
            }

            // Because the request is tied to this holder's ImageView, rebinding the holder for
            // another position cancels the earlier avatar load before the new one starts.
            GlideRequestManagers.get(itemView).asBitmap()
                .thumbnail(GlideRequestManagers.get(itemView).asBitmap().load(R.drawable.empty_avatar).centerCrop())
                .transition(BitmapTransitionOptions.withCrossFade())
                .load(model.avatar).centerCrop().dontAnimate()
                .into(itemView.findViewById<ImageView>(R.id.image_avatar))
        }
    }
}
