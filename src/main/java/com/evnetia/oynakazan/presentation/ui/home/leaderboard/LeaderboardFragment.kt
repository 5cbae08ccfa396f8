/*
 * Shows a leaderboard with two tabs, weekly and all-time. The first three entries go into fixed
 * podium views, the rest go into a RecyclerView, and the user's own entry goes into a bar
 * (layout_me) over the list. One result LiveData in LeaderboardViewModel serves both tabs, and the
 * `tab` field chooses which cached list and profile are drawn. Switching tabs therefore redraws
 * stored data and reloads only when nothing has loaded yet or the last load failed. renderResults
 * fills every view and decides whether layout_me is visible from the profile's order and the
 * list's visible range, and it installs a scroll listener that repeats that decision.
 * onViewCreated must create the layout manager and adapter before onActivityCreated attaches the
 * observer and starts the first load through showWeeklyTab.
 */
package com.evnetia.oynakazan.presentation.ui.home.leaderboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.transition.Fade
import androidx.transition.TransitionManager
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.snackbar.Snackbar
import com.evnetia.oynakazan.data.StringResourceProvider
import com.evnetia.oynakazan.domain.ApiErrorException
import com.evnetia.oynakazan.domain.ErrorResourceException
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.presentation.GlideRequestManagers
import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager
import com.evnetia.oynakazan.presentation.model.SiralamaProfileModel
import com.evnetia.oynakazan.presentation.model.UIResultState
import com.evnetia.oynakazan.presentation.model.getNonEmptyName
import com.evnetia.oynakazan.presentation.ui.formatPrice
import com.evnetia.oynakazan.presentation.ui.hide
import com.evnetia.oynakazan.presentation.ui.makeInvisible
import com.evnetia.oynakazan.presentation.ui.setSnackbarBackgroundColor
import com.evnetia.oynakazan.presentation.ui.setStatusBarColor
import com.evnetia.oynakazan.presentation.ui.show
import com.evnetia.oynakazan.presentation.ui.spToPx
import com.oynakazanapp.android.R
import com.oynakazanapp.android.R.id as ViewIds

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Acts as a container page: the host calls onSelected and onBeforeShow when this page comes to the
 * front, and StringResourceProvider supplies the stringResource helper used for error messages.
 */
class LeaderboardFragment : Fragment(), StringResourceProvider, FragmentContainerStackManager.ContainerFragment {

    private val logger: AnalyticsTracker by inject()
    private val leaderboardViewModel: LeaderboardViewModel by viewModel()
    /**
     * Selected tab: 0 is weekly and 1 is all-time. The observer and the tab methods read it to
     * choose between the weekly and all-time data in the view model.
     */
    private var tab: Int = 0
    /**
     * Shared with renderResults and the scroll listeners, which compare its first and last visible
     * positions against the profile order. It must be assigned in onViewCreated before any result
     * is rendered.
     */
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var adapter: LeaderboardAdapter
    /**
     * The listener currently attached to the RecyclerView, if any. Each render removes it before
     * it installs a replacement, so at most one listener is active. onDestroyView detaches it.
     */
    private var scrollListener: RecyclerView.OnScrollListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.siralama_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter only receives entries from the fourth one onward, and renderResults assigns
        // them after it fills the podium.
        adapter = LeaderboardAdapter(context!!)
        requireView().findViewById<RecyclerView>(ViewIds.recycler_view).apply {
            // The list's size does not depend on its content, which lets RecyclerView skip
            // relayout of the parent when adapter items change.
            setHasFixedSize(true)
            linearLayoutManager = LinearLayoutManager(context)
            layoutManager = linearLayoutManager
            adapter = this@LeaderboardFragment.adapter
        }
    }

    /**
     * Runs after onViewCreated, so the adapter and linearLayoutManager already exist when the
     * observer or showWeeklyTab calls renderResults.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The host activity must implement FragmentContainerStackManager.IconController, otherwise
        // this cast throws when the close icon is tapped.
        requireView().findViewById<ImageView>(ViewIds.image_close).setOnClickListener {
            (activity as FragmentContainerStackManager.IconController).resetIcon()
        }

        // Bound to viewLifecycleOwner, so results arrive only while the view exists and stop when
        // it is destroyed.
        leaderboardViewModel.result.observe(viewLifecycleOwner, Observer { result ->
            when (result) {
                is UIResultState.Success -> {
                    setLoadingVisible(false)
                    // A single Success state carries both tabs, so the drawn data comes from the
                    // tab that is selected when the result arrives.
                    val items = when (tab) {
                        0 -> leaderboardViewModel.weeklyItems
                        else -> leaderboardViewModel.allTimeItems
                    }
                    val profile = when (tab) {
                        0 -> leaderboardViewModel.weeklyProfile
                        else -> leaderboardViewModel.allTimeProfile
                    }
                    renderResults(items, profile)
                }
                is UIResultState.Empty -> {
                    // Empty only removes the loading cover and leaves whatever was rendered
                    // before.
                    setLoadingVisible(false)
                }
                is UIResultState.Loading -> {
                    setLoadingVisible(true)
                }
                is UIResultState.Error -> {
                    setLoadingVisible(false)
                    // Each error path shows a short snackbar with a saturated_red background. The
                    // context?.let skips the message when the fragment is no longer attached.
                    context?.let { ctx ->
                        when (result.throwable) {
                            is ErrorResourceException -> {
                                // For API errors the server's message is shown, and
                                // R.string.api_error_exception is used when that message is blank.
                                if (result.throwable is ApiErrorException) {
                                    val snackbar: Snackbar = Snackbar.make(
                                        view!!,
                                        if (result.throwable.apiErrorModel.message.isBlank()
                                        ) getString(R.string.api_error_exception)
                                        else result.throwable.apiErrorModel.message,
                                        Snackbar.LENGTH_SHORT
                                    )
                                    snackbar.setSnackbarBackgroundColor(
                                        ContextCompat.getColor(
                                            ctx,
                                            R.color.saturated_red
                                        )
                                    ).show()
                                } else {
                                    // Other resource errors take their text from
                                    // errorStringResource, which must be an Int for this cast to
                                    // succeed. stringResource(...).resolve(ctx) turns it into a
                                    // string.
                                    val snackbar: Snackbar = Snackbar.make(
                                        view!!,
                                        stringResource(
                                            result.throwable.errorStringResource as Int
                                        ).resolve(ctx),
                                        Snackbar.LENGTH_SHORT
                                    )
                                    snackbar.setSnackbarBackgroundColor(
                                        ContextCompat.getColor(
                                            ctx,
                                            R.color.saturated_red
                                        )
                                    ).show()
                                }
                            }
                            else -> {
                                // Any other throwable gets the generic R.string.error text.
                                val snackbar: Snackbar = Snackbar.make(
                                    view!!,
                                    getString(R.string.error),
                                    Snackbar.LENGTH_SHORT
                                )
                                snackbar.setSnackbarBackgroundColor(
                                    ContextCompat.getColor(
                                        ctx,
                                        R.color.saturated_red
                                    )
                                ).show()
                            }
                        }
                    }
                }
            }
        })

        // Tapping either tab label switches tabs through the same methods used at startup.
        requireView().findViewById<AppCompatTextView>(ViewIds.label_bu_hafta).setOnClickListener {
            showWeeklyTab()
        }
        requireView().findViewById<AppCompatTextView>(ViewIds.label_tum_zaman).setOnClickListener {
            showAllTimeTab()
        }
        // Selects the weekly tab on first display, which also starts the first load because
        // profileLoaded is still false then.
        showWeeklyTab()
    }

    /**
     * Detaches the last scroll listener so it does not keep a reference to this view hierarchy. A
     * view that is already gone is skipped through the safe calls.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        scrollListener?.let {
            view?.findViewById<RecyclerView>(ViewIds.recycler_view)?.removeOnScrollListener(it)
        }
    }

    /**
     * Shows or hides the full-screen loading cover. The Loading state passes true, and every other
     * state passes false.
     */
    private fun setLoadingVisible(visible: Boolean) {
        // Must be called before the visibility change so TransitionManager records the start state
        // and fades the cover in or out instead of switching it at once.
        TransitionManager.beginDelayedTransition(
            requireView().findViewById<CoordinatorLayout>(ViewIds.layout_root),
            Fade()
        )

        if (visible) {
            requireView().findViewById<FrameLayout>(ViewIds.view_loading_cover).show()
        } else {
            requireView().findViewById<FrameLayout>(ViewIds.view_loading_cover).hide()
        }
    }

    /**
     * Fills the podium from items[0..2], the list from items[3..] and the own-entry bar from
     * profile. Missing podium slots are blanked, and an empty items list clears everything and
     * hides the bar. Example: with 5 items the podium shows entries 0, 1 and 2, and the adapter
     * gets entries 3 and 4.
     */
    private fun renderResults(items: List<SiralamaProfileModel>, profile: SiralamaProfileModel?) {
        if (items.isNotEmpty()) {
            requireView().findViewById<AppCompatTextView>(ViewIds.text_name_1).text = items[0].getNonEmptyName(context!!)
            requireView().findViewById<AppCompatTextView>(ViewIds.text_amount_1).text = formatPrice(context!!,
                20.spToPx(),
                16.spToPx(),
                items[0].amount,
                items[0].currency
            )
            // The oval background sits behind the avatar, and the thumbnail request shows
            // empty_avatar until the real image is loaded.
            requireView().findViewById<ImageView>(ViewIds.image_avatar_1).setBackgroundResource(R.drawable.oval)
            GlideRequestManagers.get(this)
                .asBitmap()
                .thumbnail(GlideRequestManagers.get(this).asBitmap().load(R.drawable.empty_avatar).centerCrop())
                .transition(BitmapTransitionOptions.withCrossFade())
                .load(items[0].image)
                .centerCrop()
                .dontAnimate()
                .into(requireView().findViewById<ImageView>(ViewIds.image_avatar_1))

            // Each lower podium slot is filled only when enough entries exist. Otherwise its texts
            // are cleared and empty_avatar is loaded, so values from a previous render or the
            // other tab do not remain.
            if (items.size > 1) {
                requireView().findViewById<AppCompatTextView>(ViewIds.text_name_2).text = items[1].getNonEmptyName(context!!)
                requireView().findViewById<AppCompatTextView>(ViewIds.text_amount_2).text =
                    formatPrice(context!!,
                        20.spToPx(),
                        16.spToPx(),
                        items[1].amount,
                        items[1].currency
                    )
                requireView().findViewById<ImageView>(ViewIds.image_avatar_2)
                    .setBackgroundResource(R.drawable.oval)
                GlideRequestManagers.get(this)
                    .asBitmap()
                    .thumbnail(GlideRequestManagers.get(this).asBitmap().load(R.drawable.empty_avatar).centerCrop())
                    .transition(BitmapTransitionOptions.withCrossFade())
                    .load(items[1].image)
                    .centerCrop()
                    .dontAnimate()
                    .into(requireView().findViewById<ImageView>(ViewIds.image_avatar_2))
            } else {
                requireView().findViewById<AppCompatTextView>(ViewIds.text_name_2).text = ""
                requireView().findViewById<AppCompatTextView>(ViewIds.text_amount_2).text = ""
                GlideRequestManagers.get(this)
                    .load(R.drawable.empty_avatar)
                    .centerCrop()
                    .dontAnimate()
                    .into(requireView().findViewById<ImageView>(ViewIds.image_avatar_2))
            }

            // Third place follows the same fill-or-blank rule as second place.
            if (items.size > 2) {
                requireView().findViewById<AppCompatTextView>(ViewIds.text_name_3).text = items[2].getNonEmptyName(context!!)
                requireView().findViewById<AppCompatTextView>(ViewIds.text_amount_3).text =
                    formatPrice(context!!,
                        20.spToPx(),
                        16.spToPx(),
                        items[2].amount,
                        items[2].currency
                    )
                requireView().findViewById<ImageView>(ViewIds.image_avatar_3)
                    .setBackgroundResource(R.drawable.oval)
                GlideRequestManagers.get(this)
                    .asBitmap()
                    .thumbnail(GlideRequestManagers.get(this).asBitmap().load(R.drawable.empty_avatar).centerCrop())
                    .transition(BitmapTransitionOptions.withCrossFade())
                    .load(items[2].image)
                    .centerCrop()
                    .dontAnimate()
                    .into(requireView().findViewById<ImageView>(ViewIds.image_avatar_3))
            } else {
                requireView().findViewById<AppCompatTextView>(ViewIds.text_name_3).text = ""
                requireView().findViewById<AppCompatTextView>(ViewIds.text_amount_3).text = ""
                GlideRequestManagers.get(this)
                    .load(R.drawable.empty_avatar)
                    .centerCrop()
                    .dontAnimate()
                    .into(requireView().findViewById<ImageView>(ViewIds.image_avatar_3))
            }

            // Without a profile the bar is hidden, and any old listener is detached so it cannot
            // show the bar again while scrolling.
            if (profile == null) {
                requireView().findViewById<ConstraintLayout>(ViewIds.layout_me).hide()
                scrollListener?.let {
                    requireView().findViewById<RecyclerView>(ViewIds.recycler_view)?.removeOnScrollListener(
                        it
                    )
                }
            } else {
                requireView().findViewById<AppCompatTextView>(ViewIds.text_name).text = profile.getNonEmptyName(context!!)
                // A negative order is displayed as "-". Elsewhere in this method it also means the
                // bar stays shown with no scroll tracking.
                requireView().findViewById<AppCompatTextView>(ViewIds.text_order).text =
                    if (profile.order < 0) "-" else profile.order.toString()
                requireView().findViewById<AppCompatTextView>(ViewIds.text_amount).text =
                    formatPrice(context!!,
                        18.spToPx(),
                        16.spToPx(),
                        profile.amount,
                        profile.currency
                    )
                requireView().findViewById<ImageView>(ViewIds.image_avatar).setBackgroundResource(R.drawable.oval)
                // Unlike the podium avatars, the user's own avatar skips both the disk and memory
                // caches, so every render fetches the image again instead of reusing a stored
                // copy.
                GlideRequestManagers.get(this)
                    .asBitmap()
                    .thumbnail(GlideRequestManagers.get(this).asBitmap().load(R.drawable.empty_avatar).centerCrop())
                    .transition(BitmapTransitionOptions.withCrossFade())
                    .load(profile.image)
                    .centerCrop()
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(requireView().findViewById<ImageView>(ViewIds.image_avatar))

                // The pinned own-rank bar is shown while the user's own row is out of the visible range
                if (profile.order < 0) {
                    requireView().findViewById<ConstraintLayout>(ViewIds.layout_me).show()
                    scrollListener?.let {
                        requireView().findViewById<RecyclerView>(ViewIds.recycler_view)?.removeOnScrollListener(it)
                    }
                } else if (profile.order > 8) {
                    // For orders above 13 the bar is hidden exactly when adapter position order-4
                    // is inside the visible range. Example: for order 20, last >= 16 and first <=
                    // 16 hides it, and scrolling so that first is 17 shows it again.
                    if (profile.order > 13) {
                        // These checks run before adapter.items is replaced at the end of this
                        // method, so they measure the list as it is currently laid out. The
                        // listener below applies the same rules once scrolling starts.
                        if (linearLayoutManager.findLastVisibleItemPosition() + 4 >= profile.order) {
                            if (linearLayoutManager.findFirstVisibleItemPosition() + 4 <= profile.order) {
                                requireView().findViewById<ConstraintLayout>(ViewIds.layout_me).hide()
                            } else {
                                requireView().findViewById<ConstraintLayout>(ViewIds.layout_me)
                                    .show()
                            }
                        } else {
                            requireView().findViewById<ConstraintLayout>(ViewIds.layout_me)
                                .show()
                        }
                    } else {
                        // For profile.order 10, the bar is hidden only when findLastVisibleItemPosition()
                        // is 8 or more and findFirstVisibleItemPosition() is 6 or less. Otherwise it stays
                        // shown. The scroll listener below repeats this test,
                        // so the two must be changed together.
                        if (linearLayoutManager.findLastVisibleItemPosition() + 2 >= profile.order) {
                            if (linearLayoutManager.findFirstVisibleItemPosition() + 4 <= profile.order) {
                                requireView().findViewById<ConstraintLayout>(ViewIds.layout_me).hide()
                            } else {
                                requireView().findViewById<ConstraintLayout>(ViewIds.layout_me)
                                    .show()
                            }
                        } else {
                            requireView().findViewById<ConstraintLayout>(ViewIds.layout_me)
                                .show()
                        }
                    }
                    // The old listener is detached before the new one is created, so two listeners
                    // never compete to set the bar's visibility.
                    scrollListener?.let {
                        requireView().findViewById<RecyclerView>(ViewIds.recycler_view)?.removeOnScrollListener(
                            it
                        )
                    }
                    // The listener captures this render's profile, so the rule it applies matches
                    // the profile last drawn until the next render replaces it.
                    scrollListener = object : RecyclerView.OnScrollListener() {

                        // Runs on every scroll step and recomputes the visible range, so the bar
                        // follows the list without any extra calls from the fragment.
                        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                            super.onScrolled(recyclerView, dx, dy)
                            val localFirstVisibleItem =
                                linearLayoutManager.findFirstVisibleItemPosition()
                            val localLastVisibleItem =
                                linearLayoutManager.findLastVisibleItemPosition()
                            // Uses the same thresholds as the first check: order above 13 needs
                            // last+4 >= order, and order 9 to 13 needs last+2 >= order. In both
                            // cases first+4 <= order must also hold to hide the bar.
                            if (profile.order > 13) {
                                if (localLastVisibleItem + 4 >= profile.order) {
                                    if (localFirstVisibleItem + 4 <= profile.order) {
                                        requireView().findViewById<ConstraintLayout>(
                                            ViewIds.layout_me
                                        ).hide()
                                    } else {
                                        requireView().findViewById<ConstraintLayout>(
                                            ViewIds.layout_me
                                        ).show()
                                    }
                                } else {
                                    requireView().findViewById<ConstraintLayout>(
                                        ViewIds.layout_me
                                    ).show()
                                }
                            } else {
                                if (localLastVisibleItem + 2 >= profile.order) {
                                    if (localFirstVisibleItem + 4 <= profile.order) {
                                        requireView().findViewById<ConstraintLayout>(
                                            ViewIds.layout_me
                                        ).hide()
                                    } else {
                                        requireView().findViewById<ConstraintLayout>(
                                            ViewIds.layout_me
                                        ).show()
                                    }
                                } else {
                                    requireView().findViewById<ConstraintLayout>(
                                        ViewIds.layout_me
                                    ).show()
                                }
                            }
                        }
                    }
                    // The listener is attached only after the field holds it, which keeps
                    // onDestroyView and later renders able to remove exactly this instance.
                    requireView().findViewById<RecyclerView>(ViewIds.recycler_view).addOnScrollListener(scrollListener!!)
                } else {
                    // For orders 0 through 8 the bar starts hidden without checking positions. It
                    // can still appear later through the listener below.
                    requireView().findViewById<ConstraintLayout>(ViewIds.layout_me).hide()
                    scrollListener?.let {
                        requireView().findViewById<RecyclerView>(ViewIds.recycler_view)?.removeOnScrollListener(
                            it
                        )
                    }
                    // Applies the order 9 to 13 rule to low orders as well. Example: for order 5
                    // the bar hides while last >= 3 and first <= 1, and it shows once the list
                    // scrolls so that first is 2 or more.
                    scrollListener = object : RecyclerView.OnScrollListener() {
                        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                            super.onScrolled(recyclerView, dx, dy)
                            val firstVisibleItem =
                                linearLayoutManager.findFirstVisibleItemPosition()
                            val lastVisibleItem =
                                linearLayoutManager.findLastVisibleItemPosition()
                            // Once the list is scrolled past an entry near the top, the bar
                            // appears above the list.
                            if (lastVisibleItem + 2 >= profile.order) {
                                if (firstVisibleItem + 4 <= profile.order) {
                                    requireView().findViewById<ConstraintLayout>(
                                        ViewIds.layout_me
                                    ).hide()
                                } else {
                                    requireView().findViewById<ConstraintLayout>(
                                        ViewIds.layout_me
                                    ).show()
                                }
                            } else {
                                requireView().findViewById<ConstraintLayout>(
                                    ViewIds.layout_me
                                ).show()
                            }
                        }
                    }
                    // Attached just like the listener for larger orders, so there is still only
                    // one listener at a time.
                    requireView().findViewById<RecyclerView>(ViewIds.recycler_view).addOnScrollListener(scrollListener!!)
                }
            }

            // The first three entries are already in the podium, so the adapter gets only the
            // rest. With 3 or fewer items it gets an empty list.
            adapter.items = (
                if (items.size > 3) items.subList(
                    3,
                    items.size
                ) else emptyList()
            )
        } else {
            // With no entries, the bar and its listener are removed and all three podium slots are
            // blanked, so the other tab's data does not remain on screen.
            requireView().findViewById<ConstraintLayout>(ViewIds.layout_me).hide()
            scrollListener?.let {
                requireView().findViewById<RecyclerView>(ViewIds.recycler_view)?.removeOnScrollListener(
                    it
                )
            }
            requireView().findViewById<AppCompatTextView>(ViewIds.text_name_1).text = ""
            requireView().findViewById<AppCompatTextView>(ViewIds.text_amount_1).text = ""
            GlideRequestManagers.get(this)
                .load(R.drawable.empty_avatar)
                .centerCrop()
                .dontAnimate()
                .into(requireView().findViewById<ImageView>(ViewIds.image_avatar_1))

            requireView().findViewById<AppCompatTextView>(ViewIds.text_name_2).text = ""
            requireView().findViewById<AppCompatTextView>(ViewIds.text_amount_2).text = ""
            GlideRequestManagers.get(this)
                .load(R.drawable.empty_avatar)
                .centerCrop()
                .dontAnimate()
                .into(requireView().findViewById<ImageView>(ViewIds.image_avatar_2))

            requireView().findViewById<AppCompatTextView>(ViewIds.text_name_3).text = ""
            requireView().findViewById<AppCompatTextView>(ViewIds.text_amount_3).text = ""
            GlideRequestManagers.get(this)
                .load(R.drawable.empty_avatar)
                .centerCrop()
                .dontAnimate()
                .into(requireView().findViewById<ImageView>(ViewIds.image_avatar_3))
            // Empties the list as well, so the RecyclerView does not keep rows from the previous
            // result.
            adapter.items = (emptyList())
        }
    }

    /**
     * Runs when this page becomes the selected container page. It sets the status bar colour and
     * records a screen view, and both steps are skipped when the fragment has no context or
     * activity.
     */
    override fun onSelected() {
        super.onSelected()
        context?.let {
            activity?.setStatusBarColor(
                ContextCompat.getColor(
                    it,
                    R.color.primaryDarkColor
                )
            )
        }
        // The screen is reported with the fixed name "Leaderboard Screen" each time the page is
        // selected.
        activity?.let {
            logger.trackScreen(
                it,
                "Leaderboard Screen"
            )
        }
    }

    /**
     * Sets the same status bar colour before the page is shown, but records no screen view.
     */
    override fun onBeforeShow() {
        super.onBeforeShow()
        context?.let {
            activity?.setStatusBarColor(
                ContextCompat.getColor(
                    it,
                    R.color.primaryDarkColor
                )
            )
        }
    }

    /**
     * Marks the weekly label with its divider and sets tab to 0 before any result can arrive, so
     * the observer draws weekly data.
     */
    private fun showWeeklyTab() {
        requireView().findViewById<View>(ViewIds.divider_bu_hafta).show()
        requireView().findViewById<View>(ViewIds.divider_tum_zaman).makeInvisible()
        tab = 0;
        (if (!leaderboardViewModel.profileLoaded) {
            // Skips a new request while one is still running. When it finishes, the observer draws
            // whichever tab is then selected.
            if (leaderboardViewModel.result.value !is UIResultState.Loading) {
                leaderboardViewModel.loadLeaderboard()
            }
        } else {
            // After a load, Success redraws the cached weekly data with no request, and Error
            // retries. Loading and Empty leave the screen unchanged.
            when (leaderboardViewModel.result.value) {
                is UIResultState.Success -> {
                    renderResults(
                        leaderboardViewModel.weeklyItems,
                        leaderboardViewModel.weeklyProfile
                    )
                }
                is UIResultState.Error -> {
                    leaderboardViewModel.loadLeaderboard()
                }
                else -> {

                }
            }
        })
    }

    /**
     * Mirror of showWeeklyTab for the all-time tab. It sets tab to 1 so the observer and cached
     * renders use allTimeItems and allTimeProfile.
     */
    private fun showAllTimeTab() {
        requireView().findViewById<View>(ViewIds.divider_bu_hafta).makeInvisible()
        requireView().findViewById<View>(ViewIds.divider_tum_zaman).show()
        tab = 1;
        (if (!leaderboardViewModel.profileLoaded) {
            if (leaderboardViewModel.result.value !is UIResultState.Loading) {
                leaderboardViewModel.loadLeaderboard()
            }
        } else {
            when (leaderboardViewModel.result.value) {
                is UIResultState.Success -> {
                    renderResults(
                        leaderboardViewModel.allTimeItems,
                        leaderboardViewModel.allTimeProfile
                    )
                }
                is UIResultState.Error -> {
                    // A failed earlier load is retried when the user switches to this tab.
                    leaderboardViewModel.loadLeaderboard()
                }
                else -> {

                }
            }
        })
    }
}
