/*
 * Inflates a wildcard package card into itself and fills it from a WildCardPackageModel with a
 * count label, a formatted price and an optional discount badge. The layout is attached in init,
 * so bindModel and setBuyNowListener can look up its child views by id. Each bindModel call looks
 * the views up again and overwrites what an earlier call set.
 */
package com.evnetia.oynakazan.presentation.ui.home.shop

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import com.oynakazanapp.android.R.id as ViewIds
import com.evnetia.oynakazan.presentation.model.WildCardPackageModel
import com.evnetia.oynakazan.presentation.ui.formatPrice
import com.evnetia.oynakazan.presentation.ui.hide
import com.evnetia.oynakazan.presentation.ui.show
import com.evnetia.oynakazan.presentation.ui.spToPx
import com.oynakazanapp.android.R

class WildCardPackageFullItem @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        // Passing attachToRoot as true makes the inflated views children of this FrameLayout, so
        // the later findViewById calls search them.
        LayoutInflater.from(context).inflate(R.layout.wildcard_package_full_item, this, true)
    }

    fun bindModel(model: WildCardPackageModel) {
        findViewById<AppCompatTextView>(ViewIds.text_count).apply {
            // The amount is turned into a string and fed to the R.string.adet format resource.
            text = resources.getString(R.string.adet, model.amount.toString())
        }
        findViewById<AppCompatTextView>(ViewIds.text_price).apply {
            text = formatPrice(
                this@WildCardPackageFullItem.context,
                20.spToPx(),
                14.spToPx(),
                model.price,
                model.currency
            )
        }

        // The discount badge is only shown when the package has a discount text
        if(model.discount.isBlank()) {
            // A discount made only of whitespace also counts as blank, so the badge is hidden for
            // it.
            findViewById<FrameLayout>(ViewIds.layout_discount).apply {
                hide()
            }

        } else {
            // show() is called explicitly because this view may have been bound before with a
            // blank discount that left the badge hidden.
            findViewById<FrameLayout>(ViewIds.layout_discount).apply {
                show()
            }
            findViewById<AppCompatTextView>(ViewIds.text_discount).apply {
                text = model.discount
            }
        }
    }

    /**
     * Only the label_hemen_al text gets the listener, not the whole card, and a later call
     * replaces the earlier listener.
     */
    fun setBuyNowListener(listener: View.OnClickListener) {
        findViewById<AppCompatTextView>(ViewIds.label_hemen_al).setOnClickListener(listener)
    }
}
