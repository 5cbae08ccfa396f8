/*
 * Collects a username and an optional referral code and sends them to registration through an
 * EntranceViewModel shared with the activity, then reacts to the result. onViewCreated puts a
 * consent sentence with two tappable links into the terms text view. onActivityCreated subscribes
 * to registrationResult and wires the continue button. A button tap strips whitespace from both
 * inputs and calls completeRegistration; the observer then locks or unlocks the inputs, switches
 * the button state, and either shows a red snackbar or starts the next activity.
 */
package com.evnetia.oynakazan.presentation.ui.enterance

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.google.android.material.snackbar.Snackbar
import com.evnetia.oynakazan.data.StringResourceProvider
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ApiErrorException
import com.evnetia.oynakazan.domain.ErrorResourceException
import com.evnetia.oynakazan.domain.InvalidArgumentException
import com.evnetia.oynakazan.presentation.model.UIResultState
import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager
import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager.BackMode
import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager.IconController
import com.evnetia.oynakazan.presentation.ui.enterance.activity.EntranceViewModel
import com.evnetia.oynakazan.presentation.ui.home.home.createIntent
import com.evnetia.oynakazan.presentation.ui.setSnackbarBackgroundColor
import com.evnetia.oynakazan.presentation.ui.web_view.createIntent
import com.evnetia.oynakazan.presentation.util.TypefaceSpan
import com.evnetia.oynakazan.presentation.widget.ButtonState
import com.oynakazanapp.android.R
import kotlinx.android.synthetic.main.create_profile_fragment.*
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class CreateProfileFragment: Fragment(), StringResourceProvider,
    FragmentContainerStackManager.ContainerFragment {

    /**
     * Resolved from Koin on first use, so AnalyticsTracker is looked up only when a screen or
     * event is actually tracked.
     */
    private val logger by lazy { get<AnalyticsTracker>() }
    /**
     * sharedViewModel returns the activity-scoped instance, so registrationResult and its state
     * are shared with other fragments of the same activity.
     */
    private val entranceViewModel by sharedViewModel<EntranceViewModel>()

    /**
     * All three container callbacks make the same showIcon(false, BackMode.BACK) call, so the icon
     * looks the same whether the fragment is returned to, selected or about to be shown.
     */
    override fun onBackSelected() { (activity as? IconController)?.showIcon(false, BackMode.BACK) }

    override fun onSelected() {
        (activity as? IconController)?.showIcon(false, BackMode.BACK)
        // The screen is tracked only on selection, and nothing is tracked when the fragment is not
        // attached to an activity.
        activity?.let { logger.trackScreen(it, "Register Screen") }
    }

    override fun onBeforeShow() { (activity as? IconController)?.showIcon(false, BackMode.BACK) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.create_profile_fragment, container, false)

    /**
     * The consent text is built here because buildTermsText reads fonts and strings from the
     * fragment's context.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // LinkMovementMethod is needed for the ClickableSpans to receive taps; a transparent
        // highlight hides the tint that otherwise flashes over a pressed link.
        text_kullanim_sartlari.apply {
            text = buildTermsText()
            highlightColor = Color.TRANSPARENT
            movementMethod = LinkMovementMethod()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The fragment is the lifecycle owner, so results arrive only while it is active. Every
        // branch except Loading unlocks the inputs and sets the button back to idle.
        entranceViewModel.registrationResult.observe(this, Observer { result ->
            when (result) {
                is UIResultState.Empty -> {
                    // Empty is handled like a failure, with the generic error message.
                    setInputsLocked(false)
                    button_devam_et.state = ButtonState.IDLE
                    Snackbar.make(
                            view!!,
                            getString(R.string.error),
                            Snackbar.LENGTH_SHORT
                    ).setSnackbarBackgroundColor(ContextCompat.getColor(context!!, R.color.saturated_red))
                            .show()
                }
                is UIResultState.Error -> {
                    setInputsLocked(false)
                    button_devam_et.state = ButtonState.IDLE

                    // If the fragment has lost its context, the inputs are still unlocked but no
                    // snackbar is shown.
                    val context = context ?: return@Observer
                    // Other ErrorResourceException subtypes show their own errorStringResource,
                    // resolved against the context. Any other throwable gets the generic error
                    // text.
                    when (val throwable = result.throwable) {
                        is ErrorResourceException -> when (throwable) {
                            is InvalidArgumentException -> {
                                // The key is the same tag_username string that the click handler
                                // passes to completeRegistration. If that key has no entry, the
                                // generic invalid-argument message is used.
                                val invalidUsernameValidation = throwable
                                        .argumentValidationResponseMap[getString(R.string.tag_username)]
                                        ?.let { argumentValidationResult ->
                                            argumentValidationResult.buildText(context)
                                        }

                                Snackbar.make(
                                        view!!,
                                        invalidUsernameValidation ?: getString(R.string.invalid_argument_exception),
                                        Snackbar.LENGTH_SHORT
                                ).setSnackbarBackgroundColor(ContextCompat.getColor(context, R.color.saturated_red))
                                        .show()
                            }
                            is ApiErrorException -> {
                                // A null, empty or whitespace-only server message falls back to
                                // the api_error_exception string.
                                val errorMessage = throwable.apiErrorModel.message.takeIf { it.isNullOrBlank().not() }
                                        ?: getString(R.string.api_error_exception)
                                Snackbar.make(
                                        view!!,
                                        errorMessage,
                                        Snackbar.LENGTH_SHORT
                                ).setSnackbarBackgroundColor(ContextCompat.getColor(context, R.color.saturated_red))
                                        .show()
                            }
                            else -> Snackbar.make(
                                    view!!,
                                    stringResource(throwable.errorStringResource as Int).resolve(context),
                                    Snackbar.LENGTH_SHORT
                            ).setSnackbarBackgroundColor(ContextCompat.getColor(context, R.color.saturated_red))
                                    .show()
                        }
                        else -> Snackbar.make(
                                view!!,
                                getString(R.string.error),
                                Snackbar.LENGTH_SHORT
                        ).setSnackbarBackgroundColor(ContextCompat.getColor(context, R.color.saturated_red))
                                .show()
                    }
                }
                is UIResultState.Loading -> {
                    // The default argument is true, so the inputs stay locked while the request
                    // runs.
                    setInputsLocked()
                    button_devam_et.state = ButtonState.LOADING
                }
                is UIResultState.Success -> {
                    setInputsLocked(false)
                    button_devam_et.state = ButtonState.IDLE

                    // On success the next activity is started with isOpenFromNotification = true.
                    // This fragment does not finish its activity.
                    startActivity(context!!.createIntent(isOpenFromNotification = true))
                }
            }.also { }
        })

        button_devam_et.setOnClickListener {
            logger.trackEvent(
                "click",
                Bundle().apply { putString("item_name", "complete_registration") })

            // All whitespace is removed, including inner spaces: " AB 12 " becomes "AB12". A
            // result that is empty becomes null, so no referral code is sent.
            val referralCode = input_referans_kodu
                    .text
                    .toString()
                    .replace("\\s+".toRegex(), "")
                    .takeIf { it.isNotBlank() }

            // Whitespace is stripped the same way, but unlike the referral code an empty result is
            // passed on as an empty string.
            val username = input_rumuz
                    .text
                    .toString()
                    .replace("\\s+".toRegex(), "")

            // The third argument is the key that the InvalidArgumentException branch reads to find
            // username errors.
            entranceViewModel.completeRegistration(username, referralCode, getString(R.string.tag_username))
        }
    }

    // Passing true locks both inputs, e.g. while a request is running.
    private fun setInputsLocked(locked: Boolean = true) {
        // Passing false re-enables both fields. The button state is set separately by each caller.
        input_referans_kodu.isEnabled = locked.not()
        input_rumuz.isEnabled = locked.not()
    }

    /**
     * Builds: intro, space, first link, space, second link, space, closing text. Each link range
     * carries both a ClickableSpan and a TypefaceSpan with the semi-bold font.
     */
    private fun buildTermsText(): SpannableStringBuilder {
        val spanBuilder = SpannableStringBuilder()
        spanBuilder.append(getString(R.string.register_kaydolarak_)).append(" ")
        val termsTypeface = ResourcesCompat.getFont(context!!, R.font.montserrat_semi_bold)!!
        val span1 = TypefaceSpan(termsTypeface)

        // Nothing is appended before start2 is read, so start1 equals start2 and the font span
        // covers exactly the clickable range. For example, with a 10-character intro both values
        // are 11.
        val start1 = spanBuilder.length

        // Drops the default link underline and background, and uses secondaryTextColor when a
        // context is available.
        val clickSpan1 = object: ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
                ds.bgColor = Color.TRANSPARENT
                context?.let {
                    ds.color = ContextCompat.getColor(it, R.color.secondaryTextColor)
                    ds.linkColor = ContextCompat.getColor(it, R.color.secondaryTextColor)
                }
            }
            // Opens a web-view activity with the static page and the localized title.
            override fun onClick(widget: View) {
                val currentContext = context!!
                val title = getString(R.string.kullanim_ve_uyelik)
                startActivity(currentContext.createIntent("https://static.example/terms.html", title))
            }
        }

        val start2 = spanBuilder.length
        spanBuilder.append(getString(R.string.register_kullanim_sartlarini_))
        // INCLUSIVE_EXCLUSIVE means text inserted at the end of the range is not covered, so the
        // space appended below stays plain.
        spanBuilder.setSpan(clickSpan1, start2, spanBuilder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        // Applied over the same range as the click span, so only the link text is semi-bold.
        spanBuilder.setSpan(span1, start1, spanBuilder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        spanBuilder.append(" ")

        val privacyTypeface = ResourcesCompat.getFont(context!!, R.font.montserrat_semi_bold)!!
        val span2 = TypefaceSpan(privacyTypeface)

        // As with start1, start3 equals start4 because nothing is appended between them.
        val start3 = spanBuilder.length

        val clickSpan2 = object: ClickableSpan() {
            // Same styling as the first link, so both links look alike.
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
                ds.bgColor = Color.TRANSPARENT
                ds.color = ContextCompat.getColor(context!!, R.color.secondaryTextColor)
                ds.linkColor = ContextCompat.getColor(context!!, R.color.secondaryTextColor)
            }
            override fun onClick(widget: View) {
                val currentContext = context!!
                val title = getString(R.string.gizlilik_politikasi)
                startActivity(currentContext.createIntent("https://static.example/privacy.html", title))
            }
        }

        val start4 = spanBuilder.length
        spanBuilder.append(getString(R.string.register_gizlilik_politikasini_))
        spanBuilder.setSpan(clickSpan2, start4, spanBuilder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        spanBuilder.setSpan(span2, start3, spanBuilder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        // The closing sentence is appended last and carries no span.
        spanBuilder.append(" ").append(getString(R.string.register_kabul_etmis_olursunuz_))
        return spanBuilder
    }
}
