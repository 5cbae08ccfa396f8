/*
 * Shows a dialog over ContestActivity that lists a contest's users in two tabs, with a divider
 * under the active one. It reads everything from the activity's ContestViewModel: the total prize
 * from session metadata, the tab counts from userCounts, and the user lists from presenceData,
 * whose Success value carries both the inGame and online lists. onActivityCreated registers the
 * views and observers first and only then opens the in-game tab, which starts a fetch. The
 * presenceData observer puts the result into the adapter for whichever tab currentTab holds when
 * the result arrives.
 */
package com.evnetia.oynakazan.presentation.ui.contest.presentusers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.view.Window
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.oynakazanapp.android.R
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.presentation.screenHeight
import com.evnetia.oynakazan.presentation.model.UIResultState
import com.evnetia.oynakazan.presentation.ui.contest.ContestActivity
import com.evnetia.oynakazan.presentation.ui.contest.ContestViewModel
import com.evnetia.oynakazan.presentation.ui.formatPrice
import com.evnetia.oynakazan.presentation.ui.makeInvisible
import com.evnetia.oynakazan.presentation.ui.show
import com.evnetia.oynakazan.presentation.ui.spToPx
import com.pnikosis.materialishprogress.ProgressWheel
import org.koin.android.ext.android.inject

class PresentUsersDialog : DialogFragment() {
  /**
   * This is null when the host is not a ContestActivity. In that case no prize, counts or list are
   * loaded, and tab switches only move the dividers.
   */
  private val contestVM: ContestViewModel? by lazy { (activity as? ContestActivity)?.contestVM }
  private var adapter: PresentUsersAdapter? = null
  /**
   * Stays false until the first Success. It decides whether Loading shows the wheel and whether a
   * tab switch must fetch or can reuse the last result.
   */
  private var initialLoadDone: Boolean = false
  private val logger: AnalyticsTracker by inject<AnalyticsTracker>()
  private var currentTab = Tab.OYUNDAKILER

  override fun onCreateView(
      inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // A window feature must be requested before the dialog gets its content, so it is done here.
    requireDialog().requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog?.window?.decorView
        ?.setBackgroundResource(android.R.color.transparent)
    // The height is three quarters of the screen, for example 2000 * 75 / 100 = 1500 px. Integer
    // division drops any fraction.
    dialog?.window?.setLayout(LayoutParams.MATCH_PARENT,
        screenHeight * 75 / 100)
    return inflater.inflate(R.layout.present_users_fragment, container, false)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    activity?.let { logger.trackScreen(it, "Present Users Screen") }
    adapter = PresentUsersAdapter()

    val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
    recyclerView.setHasFixedSize(true)
    recyclerView.adapter = adapter

    requireView().findViewById<ImageView>(R.id.image_logo)
        .setOnClickListener {
          val bundle = Bundle()
          bundle.putString("item_name", "contest_close_via_logo")
          logger.trackEvent("click", bundle)
          // Closes this dialog and then hands the back press to the activity. The cast throws if
          // the host is not a ContestActivity.
          dismiss()
          (activity as ContestActivity).onBackPressed()
        }
    requireView().findViewById<ImageView>(R.id.image_close)
        .setOnClickListener {
          dismiss()
        }

    // click listener in oyundakiler tab
    requireView().findViewById<AppCompatTextView>(R.id.label_oyundakiler)
        .setOnClickListener { showInGameTab() }
    requireView().findViewById<AppCompatTextView>(R.id.label_oyundakiler_count)
        .setOnClickListener { showInGameTab() }

    // click listener in elenenler tab
    requireView().findViewById<AppCompatTextView>(R.id.label_elenenler)
        .setOnClickListener { showSpectatorTab() }
    requireView().findViewById<AppCompatTextView>(R.id.label_elenenler_count)
        .setOnClickListener { showSpectatorTab() }

    // use the reference of activity's VM
    contestVM?.let { viewModel ->
      viewModel.nonPersSession.metadata?.also { meta ->
        requireView().findViewById<AppCompatTextView>(R.id.text_toplam_odul)
            .apply {
              text = formatPrice(
                  this@PresentUsersDialog.context!!,
                  this@PresentUsersDialog.resources.getDimension(R.dimen.home_next_contest_amount_head_size).toInt(),
                  16.spToPx(),
                  meta.totalPrize,
                  meta.currency)
            }
      }

      // update count labels
      viewModel.userCounts
          .observe(this, Observer {
            // A blank count keeps the label's previous text instead of clearing it.
            if (it.first.isNotBlank())
              requireView().findViewById<AppCompatTextView>(R.id.label_oyundakiler_count)
                  .text = it.first
            if (it.second.isNotBlank())
              requireView().findViewById<AppCompatTextView>(R.id.label_elenenler_count)
                  .text = it.second
          })

      viewModel.presenceData.observe(this, Observer {
        when (it) {
          is UIResultState.Loading -> {
            requireView().findViewById<RecyclerView>(R.id.recycler_view)
                .show()
            // The wheel appears only before the first Success. Later reloads keep the old rows
            // visible with no wheel.
            if (!initialLoadDone)
              requireView().findViewById<ProgressWheel>(R.id.progress_wheel)
                  .show()
            else
              requireView().findViewById<ProgressWheel>(R.id.progress_wheel)
                  .makeInvisible()
          }
          is UIResultState.Empty -> {
            // Empty and Error hide the list without clearing the adapter, so the old rows return
            // when a later Loading or Success shows the list again.
            requireView().findViewById<RecyclerView>(R.id.recycler_view)
                .makeInvisible()
            requireView().findViewById<ProgressWheel>(R.id.progress_wheel)
                .makeInvisible()
          }
          is UIResultState.Error -> {
            requireView().findViewById<RecyclerView>(R.id.recycler_view)
                .makeInvisible()
            requireView().findViewById<ProgressWheel>(R.id.progress_wheel)
                .makeInvisible()
          }
          is UIResultState.Success -> {
            requireView().findViewById<ProgressWheel>(R.id.progress_wheel)
                .makeInvisible()
            requireView().findViewById<RecyclerView>(R.id.recycler_view)
                .show()
            // This is set only on Success, so after a failed first load the next tab tap fetches
            // again.
            if (!initialLoadDone)
              initialLoadDone = true
            // The list is chosen when the result arrives, so a tab tapped during loading is
            // honoured.
            when (currentTab) {
              Tab.OYUNDAKILER ->
                adapter?.items = it.data.inGame
              Tab.IZLEYENLER ->
                adapter?.items = it.data.online
            }
          }
        }
      })

    }

    // set initial tab
    showInGameTab()
  }

  /**
   * Before the first Success this always fetches. After it, Error or Empty fetch again, a cached
   * Success is reused without fetching, and during Loading nothing happens because the observer
   * will fill the list.
   */
  private fun showInGameTab() {
    currentTab = Tab.OYUNDAKILER
    requireView().findViewById<View>(R.id.divider_oyundakiler)
        .show()
    requireView().findViewById<View>(R.id.divider_eleneneler)
        .makeInvisible()
    contestVM?.also {
      if (!initialLoadDone)
        it.fetchPresentUsers()
      else
        when (it.presenceData.value) {
          is UIResultState.Error -> it.fetchPresentUsers()
          is UIResultState.Empty -> it.fetchPresentUsers()
          is UIResultState.Success ->
            adapter?.items = (it.presenceData.value as UIResultState.Success).data.inGame
          else -> {
          }
        }
    }
  }

  /**
   * Works like showInGameTab, but uses the online list.
   */
  private fun showSpectatorTab() {
    currentTab = Tab.IZLEYENLER
    requireView().findViewById<View>(R.id.divider_eleneneler)
        .show()
    requireView().findViewById<View>(R.id.divider_oyundakiler)
        .makeInvisible()
    contestVM?.also {
      if (!initialLoadDone)
        it.fetchPresentUsers()
      else
        when (it.presenceData.value) {
          is UIResultState.Error -> it.fetchPresentUsers()
          is UIResultState.Empty -> it.fetchPresentUsers()
          is UIResultState.Success ->
            adapter?.items = (it.presenceData.value as UIResultState.Success).data.online
          else -> {
          }
        }
    }
  }

  /**
   * From here on, adapter?.items writes do nothing.
   */
  override fun onDestroy() {
    super.onDestroy()
    adapter = null
  }

  /**
   * IZLEYENLER is the tab whose labels are label_elenenler, and it shows online. OYUNDAKILER shows
   * inGame.
   */
  enum class Tab {
    OYUNDAKILER,
    IZLEYENLER
  }
}
