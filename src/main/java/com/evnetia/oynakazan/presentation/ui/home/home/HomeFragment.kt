/*
 * Shows the home tab: a profile header, earnings and leaderboard cards, three wildcard counters
 * and the next contest, all drawn from state held by the shared HomeViewModel and
 * ProfileViewModel. onActivityCreated subscribes to the home view model's LiveData and starts the
 * first load. Each Success state then flows through UiStateObserver, which asks the profile view
 * model for the local profile, renders every section, rebinds click listeners, may show the
 * force-update dialog and may open the contest by itself. Between onStart and onStop the fragment
 * also listens on EventBus for RefreshHome, which reloads home data, and RenderNextContent, which
 * redraws the contest card.
 */
package com.evnetia.oynakazan.presentation.ui.home.home

import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.text.color
import androidx.lifecycle.Observer
import androidx.transition.AutoTransition

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.google.android.material.snackbar.Snackbar
import com.evnetia.oynakazan.data.StringResourceProvider
import com.evnetia.oynakazan.domain.ApiErrorException
import com.evnetia.oynakazan.domain.ErrorResourceException
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.EventBus
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.model.home.HomeDataModel
import com.evnetia.oynakazan.domain.model.home.HomeDataModel.HomeProfileModel.ProfileWildcards
import com.evnetia.oynakazan.domain.model.home.HomeDataModel.NextContestModel
import com.evnetia.oynakazan.domain.model.home.HomeDataResponseModel
import com.evnetia.oynakazan.domain.model.profile.ProfileModel
import com.evnetia.oynakazan.presentation.GlideRequestManagers
import com.evnetia.oynakazan.presentation.base.ScopedFragment
import com.evnetia.oynakazan.presentation.model.RefreshHome
import com.evnetia.oynakazan.presentation.model.RenderNextContent
import com.evnetia.oynakazan.presentation.model.UIResultState
import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager.ContainerFragment
import com.evnetia.oynakazan.presentation.navigation.aboutScreen
import com.evnetia.oynakazan.presentation.navigation.editProfileScreen
import com.evnetia.oynakazan.presentation.navigation.homeContainer
import com.evnetia.oynakazan.presentation.navigation.siralamaScreen
import com.evnetia.oynakazan.presentation.navigation.shopScreen
import com.evnetia.oynakazan.presentation.navigation.earningsScreen
import com.evnetia.oynakazan.presentation.navigation.Screen
import com.evnetia.oynakazan.presentation.ui.contest.createIntent
import com.evnetia.oynakazan.presentation.ui.formatPrice
import com.evnetia.oynakazan.presentation.ui.hide
import com.evnetia.oynakazan.presentation.ui.makeInvisible
import com.evnetia.oynakazan.presentation.ui.editprofile.ProfileViewModel
import com.evnetia.oynakazan.presentation.ui.setSnackbarBackgroundColor
import com.evnetia.oynakazan.presentation.ui.setStatusBarColor
import com.evnetia.oynakazan.presentation.ui.show
import com.evnetia.oynakazan.presentation.ui.spToPx
import com.evnetia.oynakazan.presentation.util.DateTimeUtils
import com.oynakazanapp.android.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy

import kotlinx.android.synthetic.main.home_fragment.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

import java.util.concurrent.TimeUnit

/**
 * The interfaces supply helpers used below: stringResource for error snackbars, extractComponents
 * and monthResource for the contest time, and the onBeforeShow and onSelected hooks called by the
 * container stack.
 */
class HomeFragment : ScopedFragment(), StringResourceProvider,
    ContainerFragment, DateTimeUtils {

    private val logger: AnalyticsTracker by inject()

    /**
     * sharedViewModel scopes both view models to the host activity, so homeLoaded, nextContest,
     * canJoinContest and autoJoinAttempted outlive this fragment's view and are shared with
     * sibling fragments of the same activity.
     */
    private val homeViewModel by sharedViewModel<HomeViewModel>()

    private val profileViewModel by sharedViewModel<ProfileViewModel>()

    /**
     * Null until the first onStart; each onStart replaces it with a fresh instance because onStop
     * disposes the old one, and a disposed CompositeDisposable cannot accept new subscriptions.
     */
    private var disposables: CompositeDisposable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.home_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set on every view creation; the tap handler for this label is attached only later, in
        // bindClickListeners after a Success state.
        label_market.visibility =
            View.VISIBLE
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        with(homeViewModel) {
            // Only the three count texts are updated here; the card colours, icon alpha and badge
            // backgrounds for the same counts are set by renderWildcards on each Success.
            profileWildcards.observe(this@HomeFragment, Observer {
                it?.run {
                    text_ekstra_can_count.text =
                        extraHealth.toString()
                    text_cift_cevap_count.text =
                        multipleChoice.toString()
                    text_eleme_count.text =
                        choiceElimination.toString()
                }
            })
            // Every Loading, Empty, Error and Success state from the view model is handled by
            // UiStateObserver, which needs the view model to read canJoinContest and appOutdated
            // on Success.
            uiState.observe(this@HomeFragment, UiStateObserver(this, this@HomeFragment))
            // Home data is requested here only when homeLoaded is false; otherwise
            // this method starts no load.
            if (homeLoaded.not()) {
                loadHome()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Clearing first drops any subscriptions left from an earlier start; the new instance then
        // holds the two EventBus subscriptions until onStop.
        this.disposables?.clear()
        this.disposables = CompositeDisposable()

        EventBus
            .observeOn(RefreshHome::class.java, AndroidSchedulers.mainThread())
            .debounce(1000, TimeUnit.MILLISECONDS)
            .subscribeBy(
                onError = {
                    logger.trackStatefulEvent(
                        "ui",
                        Bundle().apply {
                            // Under Rx rules an error ends this subscription, so later RefreshHome
                            // events go unhandled until the next onStart subscribes again; the
                            // failure is only logged as a Cancelled ui event.
                            putString("exception", formatThrowable(it))
                            putString("caller", "HomeFragment->onStart RefreshHome")
                        },
                        ResultState.Cancelled
                    )
                },
                onNext = {
                    homeViewModel.loadHome()
                }
            ).addTo(disposables!!)

        // A RenderNextContent event redraws the contest with the current canJoinContest. Nothing
        // happens while nextContest is null.
        EventBus
            .observeOn(RenderNextContent::class.java, AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    logger.trackStatefulEvent(
                        "ui",
                        Bundle().apply {
                            putString("exception", formatThrowable(it))
                            putString("caller", "HomeFragment->onStart RenderNextContent")
                        },
                        ResultState.Cancelled
                    )
                }, onNext = {
                    homeViewModel.nextContest?.run {
                        // Unlike RefreshHome this stream is not debounced, so each event redraws
                        // the contest card immediately.
                        renderNextContest(
                            this,
                            homeViewModel.canJoinContest
                        )
                    }
                }
            ).addTo(disposables!!)
    }

    override fun onStop() {
        super.onStop()
        // Disposing, not just clearing, ends both EventBus subscriptions while the fragment is
        // stopped.
        this.disposables?.dispose()
    }

    private fun setLoadingState(show: Boolean = true) {
        // The delayed transition on layout_root animates the visibility change made just below
        // instead of switching the overlay abruptly.
        AutoTransition().also { transition ->
            androidx.transition.TransitionManager.beginDelayedTransition(
                layout_root,
                transition
            )
        }
        // Called with no argument for Loading; Empty, Error and Success pass false to hide the
        // overlay and the progress wheel again.
        if (show) {
            view_loading.show()
            progress_wheel.show()
        } else {
            view_loading
                .makeInvisible()
            progress_wheel
                .makeInvisible()
        }
    }

    private fun observeProfile() {
        with(profileViewModel) {
            // Called on each home Success: the earlier observer goes, so one is left.
            profileData.removeObservers(this@HomeFragment)
            profileData.observe(this@HomeFragment, Observer {
                renderProfile(it)
            })
            // The observer is attached before the load so the profile it emits reaches
            // renderProfile.
            loadLocalProfile()
        }
    }

    /**
     * Requires the host activity to be HomeActivity; the screen opens in homeContainer, and every
     * caller in this class passes no arguments.
     */
    private fun navigateTo(screen: Screen, arguments: Bundle? = null) {
        (activity as HomeActivity).openInContainer(
            screen,
            homeContainer,
            arguments
        )
    }

    private fun autoJoinContestIfLive() {
        with(homeViewModel) {
            // This runs after every Success state, and autoJoinAttempted is what keeps a later reload
            // from launching the contest again.
            if (!appOutdated && !autoJoinAttempted && isWithinJoinWindow()) {
                // Runs on the fragment's own coroutine scope; the flag is set only after the 500
                // ms delay, just before the contest is started.
                this@HomeFragment.launch {
                    delay(500)
                    autoJoinAttempted = true
                    // If profileWildcards has no value yet, no contest opens, yet
                    // autoJoinAttempted is already true, so no later reload retries the automatic
                    // join.
                    homeViewModel.profileWildcards.value?.run {
                        startActivity(
                            context!!.createIntent(this)
                        )
                    }
                }
            }
        }
    }

    private fun renderHome(data: HomeDataModel) {
        // Earnings are formatted with two sizes converted from sp to pixels, 24 and 14, together
        // with the profile's total and currency.
        text_earnings_count.text =
            formatPrice(
                context!!,
                24.spToPx(),
                14.spToPx(),
                data.profile.totalEarning,
                data.profile.currency
            )
        // An order of "12" is shown as "12. " in accentColor followed by the siradasin string; any
        // non-digit order falls back to the plain siralama string.
        if (TextUtils.isDigitsOnly(data.profile.order)) {
            text_leaderboard.text =
                SpannableStringBuilder()
                    .color(
                        ContextCompat.getColor(
                            context!!,
                            R.color.accentColor
                        )
                    ) {
                        append("${data.profile.order}. ")
                    }.append(getString(R.string.siradasin))
        } else {
            text_leaderboard.text =
                getString(R.string.siralama)
        }
    }

    /**
     * Every step is inside the try, so a failure in formatting or date extraction is logged and
     * the card may be left partly updated.
     */
    private fun renderNextContest(contestModel: NextContestModel, canJoin: Boolean) {
        try {
            // When the contest can be joined, the prize and date texts are hidden and only the
            // join label is offered.
            if (canJoin) {
                label_siradaki_yarisma.text =
                    getString(R.string.biz_basladik)
                text_toplam_odul.hide()
                text_gelecek_oyun_tarih.hide()
                label_hemen_katil.show()
                // Rebinding replaces the earlier listener; the tap opens the contest only if
                // profileWildcards currently holds a value.
                label_hemen_katil.setOnClickListener {
                    homeViewModel.profileWildcards.value?.run {
                        startActivity(
                            context!!.createIntent(this)
                        )
                    }
                }
            } else {
                label_siradaki_yarisma.text =
                    getString(R.string.siradaki_yarisma)
                label_hemen_katil.hide()
                // Removing the listener keeps the hidden join label from starting a contest once
                // joining is no longer allowed.
                label_hemen_katil.setOnClickListener(
                    null
                )
                text_toplam_odul.text =
                    formatPrice(
                        context!!,
                        resources.getDimension(R.dimen.home_next_contest_amount_head_size).toInt(),
                        16.spToPx(),
                        contestModel.totalPrize,
                        contestModel.currency
                    )

                // The contest time is multiplied by 1000 before extraction; indices 0 and 1 are
                // read as minute and hour, index 2 is written first and index 3 is turned into a
                // month name.
                extractComponents(contestModel.time * 1000).run {
                    val hour = get(1).toString()
                    val minute = get(0).toString()
                    // Pad single-digit values to two digits
                    val finalHour = if (hour.length == 1) "0$hour" else hour
                    val finalMinute = if (minute.length == 1) "0$minute" else minute
                    val startTime = SpannableStringBuilder(get(2).toString())
                        .append(" ").append(
                            monthResource(get(3)).resolve(context!!)
                        ).append(" - ").append(finalHour).append(":")
                        .append(finalMinute)

                    text_gelecek_oyun_tarih.text =
                        startTime.toString()
                    text_toplam_odul.show()
                    text_gelecek_oyun_tarih.show()
                }
            }
        } catch (e: Exception) {
            // Failures are reported as Cancelled ui events with the caller name, matching the
            // EventBus error handlers in onStart.
            logger.trackStatefulEvent(
                "ui",
                Bundle().apply {
                    putString("exception", formatThrowable(e))
                    putString("caller", "HomeFragment->renderNextContest")
                },
                ResultState.Cancelled
            )
        }
    }

    private fun renderProfile(profile: ProfileModel) {
        // A blank user name, including one made only of spaces, shows the unknown_username string
        // instead.
        text_profile_name.text =
            if (profile.userName.isBlank()) getString(R.string.unknown_username) else profile.userName
        image_avatar
            .setBackgroundResource(R.drawable.oval)
        // The bundled empty avatar serves as a thumbnail while the real avatar loads; disk and
        // memory caching are both off, so every render fetches the avatar again.
        GlideRequestManagers.get(this)
            .asBitmap()
            .thumbnail(
                GlideRequestManagers
                    .get(this)
                    .asBitmap()
                    .load(R.drawable.empty_avatar)
                    .centerCrop()
            )
            .transition(BitmapTransitionOptions.withCrossFade()).load(profile.avatar).centerCrop().dontAnimate()
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true).into(
                image_avatar
            )
    }

    /**
     * Each of the three wildcards follows the same rule: a count above zero gets the green card
     * and badge, a full-opacity icon and the grayish label colour; zero or less gets the plain
     * card, a red badge, a half-transparent icon and the text_label colour.
     */
    private fun renderWildcards(wildcards: ProfileWildcards) {
        text_ekstra_can_count.text =
            wildcards.extraHealth.toString()

        // For example extraHealth 2 gives the green card and alpha 1, while extraHealth 0 gives
        // home_card_background, the red badge and alpha 0.5.
        if ((wildcards.extraHealth > 0)) {
            view_card_ekstra_can
                .setBackgroundResource(
                    R.drawable.home_card_background_green
                )
            image_wildcard_heart.alpha =
                1f
            text_ekstra_can_count
                .setBackgroundResource(
                    R.drawable.home_wildcard_text_rectangle_green
                )
            text_ekstra_can
                .setTextColor(ContextCompat.getColor(context!!, R.color.grayish))
        } else {
            view_card_ekstra_can
                .setBackgroundResource(
                    R.drawable.home_card_background
                )
            image_wildcard_heart.alpha =
                .5f
            text_ekstra_can_count
                .setBackgroundResource(
                    R.drawable.home_wildcard_text_rectangle_red
                )
            text_ekstra_can
                .setTextColor(ContextCompat.getColor(context!!, R.color.text_label))
        }

        text_cift_cevap_count.text =
            wildcards.multipleChoice.toString()

        if ((wildcards.multipleChoice > 0)) {
            view_card_cift_cevap
                .setBackgroundResource(
                    R.drawable.home_card_background_green
                )
            image_cift_cevap.alpha =
                1f
            text_cift_cevap_count
                .setBackgroundResource(
                    R.drawable.home_wildcard_text_rectangle_green
                )
            text_cift_cevap
                .setTextColor(ContextCompat.getColor(context!!, R.color.grayish))
        } else {
            view_card_cift_cevap
                .setBackgroundResource(
                    R.drawable.home_card_background
                )
            image_cift_cevap.alpha =
                .5f
            text_cift_cevap_count
                .setBackgroundResource(
                    R.drawable.home_wildcard_text_rectangle_red
                )
            text_cift_cevap
                .setTextColor(ContextCompat.getColor(context!!, R.color.text_label))
        }

        text_eleme_count.text =
            wildcards.choiceElimination.toString()

        if ((wildcards.choiceElimination > 0)) {
            view_card_eleme
                .setBackgroundResource(
                    R.drawable.home_card_background_green
                )
            image_eleme.alpha = 1f
            text_eleme_count
                .setBackgroundResource(
                    R.drawable.home_wildcard_text_rectangle_green
                )
            text_eleme
                .setTextColor(ContextCompat.getColor(context!!, R.color.grayish))
        } else {
            view_card_eleme
                .setBackgroundResource(
                    R.drawable.home_card_background
                )
            image_eleme.alpha = .5f
            text_eleme_count
                .setBackgroundResource(
                    R.drawable.home_wildcard_text_rectangle_red
                )
            text_eleme
                .setTextColor(ContextCompat.getColor(context!!, R.color.text_label))
        }
    }

    /**
     * Called on every Success; setOnClickListener replaces any earlier listener, so repeated calls
     * never stack handlers.
     */
    private fun bindClickListeners(wildcards: ProfileWildcards) {
        image_avatar.setOnClickListener {
            navigateTo(editProfileScreen)
        }
        text_profile_name.setOnClickListener {
            navigateTo(editProfileScreen)
        }
        image_dots.setOnClickListener {
            navigateTo(editProfileScreen)
        }
        view_card_earnings
            .setOnClickListener { navigateTo(earningsScreen) }
        view_card_leaderboard
            .setOnClickListener { navigateTo(siralamaScreen) }
        view_card_ekstra_can
            .setOnClickListener { navigateTo(shopScreen) }

        label_market
            .setOnClickListener { navigateTo(shopScreen) }
        view_card_cift_cevap
            .setOnClickListener { navigateTo(shopScreen) }
        view_card_eleme
            .setOnClickListener { navigateTo(shopScreen) }
        // The prize text re-evaluates the join state on tap: only if updateCanJoinContest makes
        // canJoinContest true is the card redrawn as joinable and the contest started.
        text_toplam_odul
            .setOnClickListener {
                homeViewModel.nextContest?.run {
                    homeViewModel.updateCanJoinContest()
                    if (homeViewModel.canJoinContest) {
                        renderNextContest(this, true)
                        homeViewModel.profileWildcards.value?.run {
                            startActivity(
                                context!!.createIntent(this)
                            )
                        }
                    }
                }
            }
        // Same as the prize text above, so tapping either part of the contest card behaves
        // identically.
        text_gelecek_oyun_tarih
            .setOnClickListener {
                homeViewModel.nextContest?.run {
                    homeViewModel.updateCanJoinContest()
                    if (homeViewModel.canJoinContest) {
                        renderNextContest(this, true)
                        homeViewModel.profileWildcards.value?.run {
                            startActivity(
                                context!!.createIntent(this)
                            )
                        }
                    }
                }
            }
        image_question.setOnClickListener {
            navigateTo(
                aboutScreen
            )
        }
        label_hakkinda
            .setOnClickListener {
                navigateTo(
                    aboutScreen
                )
            }


        // Logs the share click and then sends a plain-text share whose content embeds the name
        // currently shown in text_profile_name, which may be the unknown_username fallback.
        image_share.setOnClickListener {
            logger.trackEvent(
                "click",
                Bundle().apply {
                    putString("item_name", "share_referral_main")
                }
            )
            Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(
                    Intent.EXTRA_TEXT,
                    getString(
                        R.string.share_content,
                        text_profile_name.text.toString()
                    )
                )
                type = "text/plain"
                startActivity(this)
            }
        }
        // Identical to the image_share handler, giving the share icon and its label the same
        // action.
        label_share.setOnClickListener {
            logger.trackEvent(
                "click",
                Bundle().apply {
                    putString("item_name", "share_referral_main")
                }
            )
            Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(
                    Intent.EXTRA_TEXT,
                    getString(
                        R.string.share_content,
                        text_profile_name.text.toString()
                    )
                )
                type = "text/plain"
                startActivity(this)
            }
        }
    }

    /**
     * Shows the force-update dialog and returns true when the app is outdated, otherwise returns
     * false without showing anything.
     */
    private fun showContestDialog(appOutdated : Boolean) = if (appOutdated) {
            ForceUpdateDialogHolder(context!!).dialog.show()
            true
        } else false

    /**
     * Nothing is set while the fragment has no context or activity.
     */
    override fun onBeforeShow() {
        super.onBeforeShow()
        context?.let { context ->
            activity?.run {
                setStatusBarColor(ContextCompat.getColor(context, R.color.primaryDarkColor))
            }
        }
    }

    /**
     * Re-applies the status bar colour on selection and records the screen view only while an
     * activity is attached.
     */
    override fun onSelected() {
        super.onSelected()
        context?.let { context ->
            activity?.run {
                setStatusBarColor(ContextCompat.getColor(context, R.color.primaryDarkColor))
            }
        }
        activity?.let {
            logger.trackScreen(
                it,
                "Home Screen"
            )
        }
    }

    /**
     * A nested rather than inner class, so it holds its view model and fragment only through these
     * two fields while still reaching the fragment's private render methods.
     */
    private class UiStateObserver(
        private val viewModel: HomeViewModel,
        private val fragment : HomeFragment
    ) : Observer<UIResultState<HomeDataResponseModel>> {
        override fun onChanged(state: UIResultState<HomeDataResponseModel>?) {
            when (state) {
                // A null state is ignored and leaves the current screen unchanged.
                null -> {}
                is UIResultState.Loading -> fragment.setLoadingState()
                is UIResultState.Empty -> fragment.setLoadingState(false)
                is UIResultState.Error -> {
                    fragment.setLoadingState(false)
                    // No snackbar is shown when the fragment has no context; the loading overlay
                    // is still hidden first.
                    fragment.context?.let { context ->
                        val throwable = state.throwable
                        // Error text is chosen in order: a non-blank API message, then the
                        // api_error_exception string for a blank one, then the exception's own
                        // string resource for other ErrorResourceException types, and the generic
                        // error string for any other throwable.
                        if (throwable is ErrorResourceException) {
                            when (throwable) {
                                is ApiErrorException -> {
                                    Snackbar.make(
                                        fragment.view!!,
                                        if (throwable.apiErrorModel.message.isNotBlank()) throwable.apiErrorModel.message
                                        else fragment.getString(R.string.api_error_exception),
                                        Snackbar.LENGTH_SHORT
                                    ).setSnackbarBackgroundColor(
                                        ContextCompat.getColor(context, R.color.saturated_red)
                                    ).show()
                                }
                                else -> {
                                    // errorStringResource is treated as an Int resource id and
                                    // resolved through the fragment's stringResource.
                                    Snackbar.make(
                                        fragment.view!!,
                                        fragment.stringResource(throwable.errorStringResource as Int).resolve(context),
                                        Snackbar.LENGTH_SHORT
                                    ).setSnackbarBackgroundColor(
                                        ContextCompat.getColor(context, R.color.saturated_red)
                                    ).show()
                                }
                            }
                        } else {
                            Snackbar.make(fragment.view!!, fragment.getString(R.string.error), Snackbar.LENGTH_SHORT)
                                .setSnackbarBackgroundColor(
                                    ContextCompat.getColor(context, R.color.saturated_red)
                                ).show()
                        }
                    }
                }
                is UIResultState.Success -> {
                    // The profile observer is refreshed first, then the overlay is hidden and the
                    // contest, home cards and wildcards are drawn before listeners are bound.
                    fragment.observeProfile()
                    fragment.setLoadingState(false)
                    fragment.renderNextContest(state.data.homeData.nextContest, viewModel.canJoinContest)
                    fragment.renderHome(state.data.homeData)
                    fragment.renderWildcards(state.data.homeData.profile.wildCards)
                    fragment.bindClickListeners(state.data.homeData.profile.wildCards)
                    // The dialog is checked before auto-join, and autoJoinContestIfLive skips
                    // joining on its own when appOutdated is true.
                    fragment.showContestDialog(viewModel.appOutdated)
                    fragment.autoJoinContestIfLive()
                }
            }
        }
    }
}
