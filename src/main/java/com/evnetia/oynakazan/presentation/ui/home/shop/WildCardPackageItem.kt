/*
 * Compact wildcard package tile, capped at 100dp wide, that inflates its layout when constructed.
 * bindModel picks an icon by WildCardType and writes the amount and formatted price.
 * setPriceClickListener makes the price the tap target. Unlike WildCardPackageFullItem, it shows
 * the count as a bare number and has no discount badge.
 */
package com.evnetia.oynakazan.presentation.ui.home.shop

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.oynakazanapp.android.R.id as ViewIds
import com.evnetia.oynakazan.presentation.model.WildCardPackageModel
import com.evnetia.oynakazan.presentation.model.WildCardType
import com.evnetia.oynakazan.presentation.ui.dpToPx
import com.evnetia.oynakazan.presentation.ui.formatPrice
import com.evnetia.oynakazan.presentation.ui.spToPx
import com.oynakazanapp.android.R

class WildCardPackageItem @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.wildcard_package_item, this, true)
        // dpToPx converts 100dp to pixels for the current screen density, so the tile never lays
        // out wider than that.
        maxWidth = 100.dpToPx()
    }

    fun bindModel(model: WildCardPackageModel) {
        when (model.type) {
            WildCardType.EXTRA_LIFE ->
                findViewById<ImageView>(ViewIds.image_wildcard).setImageResource(R.drawable.packages_wildcard_heart)

            WildCardType.DOUBLE_ANSWER ->
                findViewById<ImageView>(ViewIds.image_wildcard).setImageResource(R.drawable.packages_wildcard_double)

            WildCardType.ELIMINATE_ANSWER ->
                findViewById<ImageView>(ViewIds.image_wildcard).setImageResource(R.drawable.packages_wildcard_eliminate)

            else -> {
            }
        }

        findViewById<AppCompatTextView>(ViewIds.text_count).text = model.amount.toString()
        // The price uses the same 20sp and 14sp sizes as the full item, converted to pixels by
        // spToPx.
        findViewById<AppCompatTextView>(ViewIds.text_price).text =
            formatPrice(
                this@WildCardPackageItem.context,
                20.spToPx(),
                14.spToPx(),
                model.price,
                model.currency
            )
    }

    /**
     * Only the price text reacts to taps, and a later call replaces the earlier listener.
     */
    fun setPriceClickListener(listener: View.OnClickListener) {
        findViewById<AppCompatTextView>(ViewIds.text_price).setOnClickListener(listener)
    }
}
