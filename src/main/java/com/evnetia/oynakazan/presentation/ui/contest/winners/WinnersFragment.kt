/*
 * Shows a contest's winners list and, depending on the player's state, a row for the current
 * player with their rank, avatar and award. The view model comes from the hosting ContestActivity.
 * The layout is inflated first, then the close button is wired, and in onActivityCreated the
 * adapter is attached. Stage profiles are then loaded off the main thread and the player row is
 * filled. When the player row is not used, expandLayout stretches the winners list to take the
 * whole frame.
 */
package com.evnetia.oynakazan.presentation.ui.contest.winners

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.model.PlayerContestState
import com.evnetia.oynakazan.presentation.GlideRequestManagers
import com.evnetia.oynakazan.presentation.base.ScopedFragment
import com.evnetia.oynakazan.presentation.model.getNonEmptyName
import com.evnetia.oynakazan.presentation.ui.contest.ContestActivity
import com.evnetia.oynakazan.presentation.ui.formatPrice
import com.evnetia.oynakazan.presentation.ui.show
import com.evnetia.oynakazan.presentation.ui.spToPx
import com.oynakazanapp.android.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject

class WinnersFragment : ScopedFragment() {

    private val logger: AnalyticsTracker by inject()

    /**
     * Resolved lazily on first access. It is null when the host is not a ContestActivity, and then
     * the whole loading block in onActivityCreated is skipped.
     */
    private val contestVM by lazy {
        (activity as? ContestActivity)?.contestVM
    }

    /**
     * Kept nullable so onDestroy can release it. The background load writes through a safe call,
     * so a result arriving after release is dropped.
     */
    private var winnersAdapter: WinnersAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.winners_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Asks the host activity to hide the winners view. fromElimination is false because this
        // close comes from the user, not from an elimination.
        requireView().findViewById<ImageView>(R.id.image_close).setOnClickListener {
            (activity as ContestActivity).showWinnersView(show = false, fromElimination = false)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        winnersAdapter = WinnersAdapter()
        requireView().findViewById<RecyclerView>(R.id.recycler_view).apply {
            // The list's size does not depend on its content, so item changes do not trigger a
            // relayout of the RecyclerView itself.
            setHasFixedSize(true)
            adapter = winnersAdapter
        }

        contestVM?.let { vm ->
            if (vm.nonPersSession.stages.isEmpty()) {
                logger.trackStatefulEvent(
                    name = "ui",
                    params = Bundle().apply {
                        putString("caller", "WinnersFragment->onActivityCreated")
                        putString("message", "nonPersSession.contestStages is empty")
                    },
                    state = ResultState.Failed
                )
                Toast.makeText(
                    context!!,
                    getString(R.string.error),
                    Toast.LENGTH_SHORT
                )
                    .show()
            } else {
                launch {
                    // stageProfiles is read on the IO dispatcher. The adapter may only be touched
                    // on Main, so the result is handed back there. The fragment's own scope ends
                    // this when the fragment is destroyed.
                    val calculateJob = async(Dispatchers.IO) {
                        // getStageProfiles runs on the IO dispatcher. Only the adapter assignment
                        // is switched to Main.
                        val profiles = vm.getStageProfiles()
                        withContext(Dispatchers.Main) {
                            winnersAdapter?.items = profiles
                        }
                    }
                    // Waiting here means the list has its items before the player row is
                    // configured or the layout is expanded.
                    calculateJob.await()

                    // This state shows only the winners list, stretched to the full frame.
                    if (vm.persSession.playerContestState == PlayerContestState.NotPlaying) {
                        expandLayout()
                        return@launch
                    }

                    requireView().findViewById<AppCompatTextView>(R.id.text_name_me).text =
                        vm.nonPersSession.profile.getNonEmptyName(context!!)

                    // While the avatar URL loads, empty_avatar is shown as a centre-cropped
                    // thumbnail. Both disk and memory caching are turned off, so the avatar is
                    // fetched again each time the screen opens.
                    GlideRequestManagers.get(context!!)
                        .asBitmap()
                        .thumbnail(
                            GlideRequestManagers.get(context!!).asBitmap()
                                .load(R.drawable.empty_avatar)
                                .centerCrop()
                        )
                        .transition(com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions.withCrossFade())
                        .load(vm.nonPersSession.profile.avatar)
                        .centerCrop()
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(requireView().findViewById<ImageView>(R.id.image_avatar_me))

                    // Picks the player row's content. Playing shows rank "1" and the award.
                    // Eliminated with userCount 0 shows dashes and expands the list. Eliminated
                    // with, say, userCount 12 formats kazananlar_ilk with "12" and shows the
                    // award. Any other state shows dashes and expands the list.
                    when {
                        vm.persSession.playerContestState == PlayerContestState.Playing -> {
                            requireView().findViewById<AppCompatTextView>(R.id.text_order_me).text = "1"
                            // Two sp sizes are converted to pixels for formatPrice, together with
                            // the session's award and currency.
                            requireView().findViewById<AppCompatTextView>(R.id.text_amount_me).text =
                                formatPrice(
                                    context!!,
                                    18.spToPx(),
                                    16.spToPx(),
                                    vm.persSession.award,
                                    vm.persSession.currency
                                )
                            // layout_me is made visible only in the two branches that show an
                            // award. The dash branches leave it as the layout defines it and give
                            // the space to the list instead.
                            requireView().findViewById<ConstraintLayout>(R.id.layout_me).show()
                        }
                        vm.persSession.playerContestState == PlayerContestState.Eliminated -> {
                            when (vm.persSession.userCount) {
                                0L -> {
                                    requireView().findViewById<AppCompatTextView>(R.id.text_order_me).text =
                                        "-"
                                    requireView().findViewById<AppCompatTextView>(R.id.text_amount_me).text =
                                        "-"
                                    // No user count means no rank can be shown, so this branch is
                                    // handled like a non-playing state.
                                    expandLayout()
                                }
                                else -> {
                                    requireView().findViewById<AppCompatTextView>(R.id.text_order_me).text =
                                        getString(
                                            R.string.kazananlar_ilk,
                                            vm.persSession.userCount.toString()
                                        )
                                    requireView().findViewById<AppCompatTextView>(R.id.text_amount_me).text =
                                        formatPrice(
                                            context!!,
                                            18.spToPx(),
                                            16.spToPx(),
                                            vm.persSession.award,
                                            vm.persSession.currency
                                        )
                                    requireView().findViewById<ConstraintLayout>(R.id.layout_me).show()
                                }
                            }
                        }
                        else -> {
                            requireView().findViewById<AppCompatTextView>(R.id.text_order_me).text =
                                "-"
                            requireView().findViewById<AppCompatTextView>(R.id.text_amount_me).text =
                                "-"
                            expandLayout()
                        }
                    }
                }
            }
        }

        // The screen view is tracked on every onActivityCreated, whether or not the load above
        // succeeded. It is not tracked when there is no activity.
        activity?.let {
            logger.trackScreen(it, "Winners Screen")
        }
    }

    private fun expandLayout() {
        // The existing params are replaced entirely, so any size or margins set in the layout are
        // dropped. FrameLayout params are used, which fits only if layout_winners sits inside a
        // FrameLayout.
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        layoutParams.setMargins(0, 0, 0, 0)
        requireView().findViewById<LinearLayout>(R.id.layout_winners).layoutParams = layoutParams
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the adapter reference when the fragment is destroyed.
        winnersAdapter = null
    }

}
