/*
 * Shows country codes in a RecyclerView, each row with a flag image and the country name, and
 * reports a tapped row back with its model and position. The owner passes in the click callback
 * and a function that turns a lowercase code into a drawable id, and each view holder receives
 * both when it is bound. Assigning items does not refresh the list, so the caller must notify the
 * adapter afterward.
 */
package com.evnetia.oynakazan.presentation.ui.enterance

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.evnetia.oynakazan.presentation.model.CountryCodeModel
import com.oynakazanapp.android.R

class CountryCodesAdapter(
        private val clickListener: (CountryCodeModel, Int) -> Unit,
        private val flagProvider: (String) -> Int
) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced wholesale by the owner, who must call notifyDataSetChanged after assigning it.
     */
    var items: List<CountryCodeModel> = listOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            CountryCodeViewHolder(
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.country_code_item, parent, false)
            )

    /**
     * The cast holds because onCreateViewHolder only ever creates CountryCodeViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as CountryCodeViewHolder).bind(
                items[position],
                position,
                clickListener,
                flagProvider
        )
    }

    override fun getItemCount(): Int = items.size

    class CountryCodeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(
                model: CountryCodeModel,
                position: Int,
                clickListener: (CountryCodeModel, Int) -> Unit,
                flagProvider: (String) -> Int
        ) {
            // "do" is a reserved word, so that flag resource carries a trailing underscore
            val resourceCode = if (model.code.toLowerCase().startsWith("do", ignoreCase = true))
                "do_" else
                model.code.toLowerCase()
            // The provider maps the resource name to a drawable id, so code "TR" looks up "tr" and
            // code "DO" looks up "do_".
            itemView.findViewById<ImageView>(R.id.image_ulke).setImageResource(flagProvider(resourceCode))
            itemView.findViewById<AppCompatTextView>(R.id.text_ulke).text =
                    model.name
            // The listener captures the position from this bind, so a tap reports the position the
            // row had when it was last bound.
            itemView.findViewById<ConstraintLayout>(R.id.layout_country_code)
                    .setOnClickListener {
                        clickListener.invoke(
                                model,
                                position
                        )
                    }
        }
    }
}
