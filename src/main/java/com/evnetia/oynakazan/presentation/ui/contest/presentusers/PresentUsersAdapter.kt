/*
 * Shows a list of profiles in a RecyclerView, one row per item with a username and an avatar
 * loaded through Glide. Callers replace the whole list through items, and the ItemsObservable
 * delegate then redraws every row. PresentUserViewHolder.bind fills a row when the RecyclerView
 * asks for a position.
 */
package com.evnetia.oynakazan.presentation.ui.contest.presentusers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.evnetia.oynakazan.presentation.GlideRequestManagers
import com.evnetia.oynakazan.presentation.model.PresentProfileModel
import com.oynakazanapp.android.R
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class PresentUsersAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  /**
   * Every assignment redraws all rows, even if the list is the same or equal; changing the list in
   * place notifies nothing.
   */
  var items: List<PresentProfileModel> by ItemsObservable(emptyList(), this)

  override fun getItemCount(): Int { return items.size }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int)
      : RecyclerView.ViewHolder {
    val view = LayoutInflater.from(parent.context)
        .inflate(R.layout.present_users_item, parent, false)
    return PresentUserViewHolder(view)
  }

  /**
   * The cast holds because onCreateViewHolder only ever creates PresentUserViewHolder.
   */
  override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, pos: Int) {
    (viewHolder as PresentUserViewHolder).bind(items[pos])
  }

  class PresentUserViewHolder(v: View) : RecyclerView.ViewHolder(v) {

    /**
     * Views are looked up by id on each bind, and the name, background and image request are all
     * replaced, so a recycled row keeps nothing from its last profile.
     */
    fun bind(profile: PresentProfileModel) {
      itemView.findViewById<AppCompatTextView>(R.id.text_name).text =
          profile.username

      itemView.findViewById<ImageView>(R.id.image_avatar)
          .setBackgroundResource(R.drawable.oval)
      // The current user's avatar skips Glide's disk and memory caches, so it is fetched again on
      // each bind. In both branches empty_avatar shows as a cropped thumbnail until the real image
      // arrives.
      if (profile.isMe) {
        GlideRequestManagers.get(itemView)
            .asBitmap()
            .thumbnail(GlideRequestManagers.get(itemView).asBitmap()
                .load(R.drawable.empty_avatar)
                .centerCrop())
            .transition(BitmapTransitionOptions.withCrossFade())
            .load(profile.avatar)
            .centerCrop()
            .dontAnimate()
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .into(itemView.findViewById<ImageView>(R.id.image_avatar))
      } else {
        GlideRequestManagers.get(itemView)
            .asBitmap()
            .thumbnail(GlideRequestManagers.get(itemView).asBitmap()
                .load(R.drawable.empty_avatar)
                .centerCrop())
            .transition(BitmapTransitionOptions.withCrossFade())
            .load(profile.avatar)
            .centerCrop()
            .dontAnimate()
            .into(itemView.findViewById<ImageView>(R.id.image_avatar))
      }
    }
  }

  /**
   * The initial empty list is set without calling afterChange.
   */
  private class ItemsObservable(
      initialValue: List<PresentProfileModel>,
      private val adapter: PresentUsersAdapter)
    : ObservableProperty<List<PresentProfileModel>>(initialValue) {

    override fun afterChange(
        property: KProperty<*>,
        oldValue: List<PresentProfileModel>,
        newValue: List<PresentProfileModel>) {
      // Invalidates all positions, which keeps getItemCount and onBindViewHolder in step with the
      // new list.
      adapter.notifyDataSetChanged()
    }
  }
}
