/*
 * Builds the shop screen, which shows the player's wildcard counts and referral code and sells
 * fixed wildcard packages through Play Billing. onActivityCreated wires everything in one pass: it
 * observes the two activity-shared view models, attaches a BillingCallbacks listener to the host's
 * billing manager and renders the package cards from a hard-coded catalogue. A package click calls
 * startPurchase, which runs the purchase on the IO dispatcher and hands the resulting Triple to
 * renderBillingResponse. Billing callbacks later toggle the loading overlay and show green or red
 * snackbars. The same loading flag is mirrored into HomeViewModel.pendingPayment, which other
 * screens sharing that view model can read.
 */
package com.evnetia.oynakazan.presentation.ui.home.shop

import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.color
import androidx.core.text.inSpans
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.android.material.snackbar.Snackbar
import com.evnetia.oynakazan.data.StringResourceProvider
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.presentation.base.ScopedFragment
import com.evnetia.oynakazan.presentation.billing.BillingCallbacks
import com.evnetia.oynakazan.presentation.billing.PlayBillingManager
import com.evnetia.oynakazan.presentation.billing.model.ProductIdPrefix
import com.evnetia.oynakazan.presentation.billing.model.PurchaseModel
import com.evnetia.oynakazan.presentation.billing.model.SkuDetailsModel
import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager
import com.evnetia.oynakazan.presentation.model.WildCardPackageModel
import com.evnetia.oynakazan.presentation.model.WildCardType
import com.evnetia.oynakazan.presentation.ui.dpToPx
import com.evnetia.oynakazan.presentation.ui.hide
import com.evnetia.oynakazan.presentation.ui.makeInvisible
import com.evnetia.oynakazan.presentation.ui.setSnackbarBackgroundColor
import com.evnetia.oynakazan.presentation.ui.show
import com.evnetia.oynakazan.presentation.ui.spToPx
import com.evnetia.oynakazan.presentation.ui.home.home.HomeActivity
import com.evnetia.oynakazan.presentation.ui.home.home.HomeViewModel
import com.evnetia.oynakazan.presentation.ui.editprofile.ProfileViewModel
import com.evnetia.oynakazan.presentation.util.TypefaceSpan
import com.oynakazanapp.android.R
import kotlinx.android.synthetic.main.shop_fragment.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ViewModelOwner
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ShopFragment : ScopedFragment(), StringResourceProvider,
        FragmentContainerStackManager.ContainerFragment {

    private val logger: AnalyticsTracker by inject()
    /**
     * Both view models are scoped to the host activity, so they share state with other fragments
     * of the same activity; resolving them while detached throws with the given message.
     */
    private val homeViewModel: HomeViewModel by sharedViewModel(owner = { ViewModelOwner.from(activity ?: error("Parent activity should not be null")) })
    private val profileViewModel: ProfileViewModel by sharedViewModel(owner = { ViewModelOwner.from(activity ?: error("Parent activity should not be null")) })
    private val smallSpacing = 5.dpToPx()
    private val largeSpacing = 10.dpToPx()
    /**
     * Zero width plus weight 1 lets the items in one row split its width equally; two packages get
     * half each, with 5dp side and 10dp vertical margins.
     */
    private val weightedParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT).apply {
        setMargins(smallSpacing, largeSpacing, smallSpacing, largeSpacing)
        weight = 1f
    }
    /**
     * Used for the full-wildcard packages, each of which spans the whole width with 5dp above and
     * below.
     */
    private val fullWidthParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        setMargins(0, smallSpacing, 0, smallSpacing)
    }
    /**
     * Holds the latest username for the share intent; it stays empty until the profile observer
     * has run.
     */
    private var referralCode = ""

    companion object {
        fun create() = ShopFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.shop_fragment, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The back icon assumes the host activity implements IconController, because the cast is
        // unchecked.
        image_back.setOnClickListener {
            (activity as FragmentContainerStackManager.IconController).resetIcon()
        }

        // A null wildcard value is skipped, so the counters keep their previous text.
        homeViewModel.profileWildcards.observe(this@ShopFragment, androidx.lifecycle.Observer { wildcards ->
            wildcards?.let {
                text_ekstra_can_count.text = it.extraHealth.toString()
                text_cift_cevap_count.text = it.multipleChoice.toString()
                text_eleme_count.text = it.choiceElimination.toString()
            }
        })

        // The callback closes over this fragment and its views and is registered whenever the
        // activity is created. It is cleared in onDestroyView, so the manager does not call into
        // views that are gone.
        billingManager?.callback = createPurchaseListener()

        // Each profile emission rebuilds the referral line: the "kod" label in regular font, 12sp
        // and the accent colour, then a space and the plain code.
        profileViewModel.profileData.observe(this) { profile ->
            referralCode = profile.userName.ifBlank {
                ""
            }
            text_referans_kodum.text = ""
            text_referans_kodum.text = SpannableStringBuilder()
                    .inSpans(TypefaceSpan(ResourcesCompat.getFont(context!!, R.font.montserrat_regular)!!)) {
                        inSpans(AbsoluteSizeSpan(12.spToPx())) {
                            color(ContextCompat.getColor(context!!, R.color.accentColor)) {
                                append(getString(R.string.kod))
                            }
                        }
                    }
                    .append(" ")
                    .append(referralCode)
        }
        // The observer is registered before this load, so the profile it produces fills
        // referralCode and the label.
        profileViewModel.loadLocalProfile()

        // The share text is the share_content format string with the current referralCode, sent as
        // a plain-text ACTION_SEND for any app that accepts it.
        label_paylas.setOnClickListener {
            logger.trackEvent(
                    "click",
                    Bundle().apply {
                        putString("item_name", "share_referral_shop")
                    }
            )
            val sendIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content, referralCode))
                type = "text/plain"
            }
            startActivity(sendIntent)
        }
        renderWildCards(createWildCardPackages())
    }

    /**
     * Returns a fixed catalogue keyed by ProductIdPrefix names, the same keys renderWildCards
     * looks up. Product ids are the prefix plus a suffix, for example EXTRA_LIFE_6 for the
     * six-pack. The single full-wildcard id ends in _2 and is not derived from its count field.
     */
    private fun createWildCardPackages(): Map<String, List<WildCardPackageModel>> {
        val extraLifeItems = listOf(
                WildCardPackageModel(1, "2,99", "TRY", WildCardType.EXTRA_LIFE, "", ProductIdPrefix.EXTRA_LIFE.name + "_1"),
                WildCardPackageModel(6, "12,99", "TRY", WildCardType.EXTRA_LIFE, "", ProductIdPrefix.EXTRA_LIFE.name + "_6")
        )
        val doubleAnswerItems = listOf(
                WildCardPackageModel(1, "1,99", "TRY", WildCardType.DOUBLE_ANSWER, "", ProductIdPrefix.DOUBLE_ANSWER.name + "_1"),
                WildCardPackageModel(6, "6,99", "TRY", WildCardType.DOUBLE_ANSWER, "", ProductIdPrefix.DOUBLE_ANSWER.name + "_6")
        )
        val eliminationItems = listOf(
                WildCardPackageModel(1, "1,99", "TRY", WildCardType.ELIMINATE_ANSWER, "", ProductIdPrefix.ELIMINATION.name + "_1"),
                WildCardPackageModel(6, "6,99", "TRY", WildCardType.ELIMINATE_ANSWER, "", ProductIdPrefix.ELIMINATION.name + "_6")
        )
        val fullWildCardItems = listOf(
                WildCardPackageModel(1, "6,99", "TRY", WildCardType.FULL, "%50", ProductIdPrefix.FULL_WILDCARD.name + "_2")
        )
        return mapOf(
                ProductIdPrefix.FULL_WILDCARD.name to fullWildCardItems,
                ProductIdPrefix.EXTRA_LIFE.name to extraLifeItems,
                ProductIdPrefix.DOUBLE_ANSWER.name to doubleAnswerItems,
                ProductIdPrefix.ELIMINATION.name to eliminationItems
        )
    }

    /**
     * Handles the four categories the same way: a missing or empty list hides both the card and
     * its container, otherwise both are shown and one item view per package is added. Each click
     * logs a purchase_click event with item_id "purchase_<productId>" and then starts an in-app
     * purchase for that id.
     */
    private fun renderWildCards(packages: Map<String, List<WildCardPackageModel>>) {
        val fullJokerItems = packages[ProductIdPrefix.FULL_WILDCARD.name]
        if (fullJokerItems == null || fullJokerItems.isEmpty()) {
            card_full_joker.hide()
            layout_full_joker_parent.hide()
        } else {
            layout_full_joker_parent.show()
            card_full_joker.show()
            // Full packages use the larger item view and full-width params, so they stack one per
            // row instead of sharing a row.
            fullJokerItems.forEach { model ->
                val packageItem = WildCardPackageFullItem(context!!)
                packageItem.setBuyNowListener(
                        View.OnClickListener {
                            logger.trackEvent(
                                    "purchase_click",
                                    Bundle().apply {
                                        putString("item_id", "purchase_${model.productId}")
                                    }
                            )
                            startPurchase(model.productId, BillingClient.SkuType.INAPP)
                        }
                )
                // The view is added before bindModel, and its click listener is set before either
                // step.
                layout_full_joker.addView(packageItem, fullWidthParams)
                packageItem.bindModel(model)
            }
        }

        val extraLifeItems = packages[ProductIdPrefix.EXTRA_LIFE.name]
        if (extraLifeItems == null || extraLifeItems.isEmpty()) {
            card_ekstra_can.hide()
            layout_ekstra_can.hide()
        } else {
            card_ekstra_can.show()
            layout_ekstra_can.show()

            extraLifeItems.forEach { model ->
                val packageItem = WildCardPackageItem(context!!)
                packageItem.setPriceClickListener(
                        View.OnClickListener {
                            logger.trackEvent(
                                    "purchase_click",
                                    Bundle().apply {
                                        putString("item_id", "purchase_${model.productId}")
                                    }
                            )
                            startPurchase(model.productId, BillingClient.SkuType.INAPP)
                        }
                )
                layout_ekstra_can.addView(packageItem, weightedParams)
                packageItem.bindModel(model)
            }
        }

        val doubleAnswerItems = packages[ProductIdPrefix.DOUBLE_ANSWER.name]
        if (doubleAnswerItems == null || doubleAnswerItems.isEmpty()) {
            card_cift_cevap.hide()
            layout_cift_cevap.hide()
        } else {
            card_cift_cevap.show()
            layout_cift_cevap.show()

            doubleAnswerItems.forEach { model ->
                val packageItem = WildCardPackageItem(context!!)
                packageItem.setPriceClickListener(
                        View.OnClickListener {
                            logger.trackEvent(
                                    "purchase_click",
                                    Bundle().apply {
                                        putString("item_id", "purchase_${model.productId}")
                                    }
                            )
                            startPurchase(model.productId, BillingClient.SkuType.INAPP)
                        }
                )
                layout_cift_cevap.addView(packageItem, weightedParams)
                packageItem.bindModel(model)
            }
        }

        val eliminationItems = packages[ProductIdPrefix.ELIMINATION.name]
        // isNullOrEmpty gives the same result as the explicit null-or-empty checks used above.
        if (eliminationItems.isNullOrEmpty()) {
            card_eleme.hide()
            layout_eleme.hide()
        } else {
            card_eleme.show()
            layout_eleme.show()

            eliminationItems.forEach { model ->
                val packageItem = WildCardPackageItem(context!!)
                packageItem.setPriceClickListener(
                        View.OnClickListener {
                            logger.trackEvent(
                                    "purchase_click",
                                    Bundle().apply {
                                        putString("item_id", "purchase_${model.productId}")
                                    }
                            )
                            startPurchase(model.productId, BillingClient.SkuType.INAPP)
                        }
                )
                layout_eleme.addView(packageItem, weightedParams)
                packageItem.bindModel(model)
            }
        }
    }

    /**
     * The billing manager is the host activity's playBillingManager, reached only through HomeActivity.
     * Under any other host it is null, so callback registration and every purchase click silently
     * do nothing.
     */
    private val billingManager: PlayBillingManager?
        get() = (activity as? HomeActivity)?.playBillingManager

    /**
     * Does nothing if the fragment is detached or the host is not HomeActivity. The purchase runs
     * on Dispatchers.IO, and its Triple is rendered after the result comes back on the launching
     * scope.
     */
    private fun startPurchase(sku: String, type: String) {
        activity?.let { activity ->
            billingManager?.let { billingManager ->
                launch {
                    val purchaseResponse = withContext(Dispatchers.IO) {
                        billingManager.purchase(activity, SkuDetailsModel(sku, type))
                    }
                    renderBillingResponse(purchaseResponse)
                }
            }
        }
    }

    /**
     * The Triple is read as success flag, message string resource id and whether to show anything.
     * When the third value is false, nothing is displayed. The colour is text_green on success and
     * saturated_red otherwise.
     */
    private fun renderBillingResponse(response: Triple<Boolean, Int, Boolean>) {
        activity?.let { activity ->
            val isSuccess = response.first
            // stringResource comes from StringResourceProvider and is resolved against the
            // activity only when a snackbar is actually shown.
            val message = stringResource(response.second)
            if (response.third) {
                launch {
                    Snackbar.make(view!!, message.resolve(activity), Snackbar.LENGTH_LONG).setSnackbarBackgroundColor(
                            ContextCompat.getColor(activity, if (isSuccess) R.color.text_green else R.color.saturated_red)
                    ).show()
                }
            }
        }
    }

    /**
     * Same display rules as renderBillingResponse, but the message is already text. onError uses
     * this variant.
     */
    private fun renderBillingResponseString(response: Triple<Boolean, String, Boolean>) {
        activity?.let { activity ->
            val isSuccess = response.first
            if (response.third) {
                launch {
                    Snackbar.make(view!!, response.second, Snackbar.LENGTH_LONG).setSnackbarBackgroundColor(
                            ContextCompat.getColor(activity, if (isSuccess) R.color.text_green else R.color.saturated_red)
                    ).show()
                }
            }
        }
    }

    /**
     * The flag is written to the shared view model at once, while the overlay change is launched
     * with an AutoTransition on layout_root so the overlay animates in or out.
     */
    private fun showLoading(show: Boolean) {
        homeViewModel.pendingPayment = show
        launch {
            TransitionManager.beginDelayedTransition(layout_root, AutoTransition())
            if (show) {
                view_loading.show()
                progress_wheel.show()
            } else {
                // Hiding uses makeInvisible rather than hide, so the overlay views are not shown
                // while still holding their place in the layout.
                view_loading.makeInvisible()
                progress_wheel.makeInvisible()
            }
        }
    }

    /**
     * Every callback except setLoading clears the loading overlay first. Result callbacks then
     * pass their Triple on to the matching render method, so the manager's flags decide whether a
     * message appears.
     */
    private fun createPurchaseListener() = object : BillingCallbacks {
        override fun onSkuDetailsLoaded(purchases: List<Purchase>) {
            showLoading(false)
        }

        override fun onPurchaseUpdated(purchase: PurchaseModel) {
            showLoading(false)
        }

        // A consumed purchase always gets a green iap_verify_success snackbar, but only while a
        // context is still attached.
        override fun onPurchaseConsumed(purchase: PurchaseModel) {
            showLoading(false)
            context?.let { context ->
                launch {
                    Snackbar.make(view!!, getString(R.string.iap_verify_success), Snackbar.LENGTH_LONG).setSnackbarBackgroundColor(
                            ContextCompat.getColor(context, R.color.text_green)
                    ).show()
                }
            }
        }

        override fun setLoading(loading: Boolean) {
            showLoading(loading)
        }

        override fun onPurchasesRestored(response: Triple<Boolean, Int, Boolean>) {
            showLoading(false)
            renderBillingResponse(response)
        }

        override fun onPurchaseVerified(response: Triple<Boolean, Int, Boolean>) {
            showLoading(false)
            renderBillingResponse(response)
        }

        override fun onPurchaseChecked(response: Triple<Boolean, Int, Boolean>) {
            showLoading(false)
            renderBillingResponse(response)
        }

        override fun onError(response: Triple<Boolean, String, Boolean>) {
            showLoading(false)
            renderBillingResponseString(response)
        }
    }

    /**
     * Screen tracking runs when the container stack selects this fragment, not when it is created.
     */
    override fun onSelected() {
        super.onSelected()
        activity?.let {
            logger.trackScreen(it, "Shop Screen")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        billingManager?.callback = null
    }
}
