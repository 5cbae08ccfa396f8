/*
 * Shows eight option cards and a free-text field, lets the user pick one, and on send builds an
 * email body from the chosen option's label or the typed text, followed by device, build and
 * username lines. Card clicks and debounced text changes both go through updateSelection, which
 * stores the choice in selectedIndex and redraws the radio images; selectedIndex is the only
 * selection state the send handler reads. onViewCreated wires the selection inputs,
 * onActivityCreated starts the profile load and wires back and send, and onDestroyView disposes
 * the text watch. onBeforeShow and onSelected recolor the status bar, and onSelected also logs a
 * screen view.
 */
package com.evnetia.oynakazan.presentation.ui.screens

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.card.MaterialCardView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.jakewharton.rxbinding2.widget.RxTextView
import com.oynakazanapp.android.R
import com.oynakazanapp.android.R.id as ViewIds
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager
import com.evnetia.oynakazan.presentation.ui.editprofile.ProfileViewModel
import com.evnetia.oynakazan.presentation.ui.setSnackbarBackgroundColor
import com.evnetia.oynakazan.presentation.ui.setStatusBarColor
import com.evnetia.oynakazan.presentation.util.sendEmail
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.concurrent.TimeUnit

/**
 * Implements ContainerFragment, whose onBeforeShow and onSelected hooks are overridden below to
 * recolor the status bar when this screen is shown.
 */
class FeedbackFragment : Fragment(), FragmentContainerStackManager.ContainerFragment {
    /**
     * Resolved lazily by Koin on first use; it records the send event, the screen view and any
     * error from the text stream.
     */
    private val logger: AnalyticsTracker by inject()
    /**
     * Its userName goes into the email body at send time, and loadProfile is started in
     * onActivityCreated, before the send button has a listener.
     */
    private val profileViewModel: ProfileViewModel by viewModel()

    /**
     * Position of the chosen option, 0 through 7 in card order, with 7 being the free-text option;
     * -1 means nothing is chosen, and the send button then shows the error snackbar instead of
     * sending.
     */
    private var selectedIndex = -1

    /** The watch on the free-text field; it reads the view, so it ends with it. */
    private var textChangesDisposable: Disposable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.feedback_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each card passes its fixed position to updateSelection, and these numbers must match the
        // when branches in the send handler and in updateSelection; for example, tapping the
        // fourth card sets selectedIndex to 3.
        requireView().findViewById<MaterialCardView>(ViewIds.card_uygulama_calismiyor)
            .setOnClickListener { updateSelection(0) }

        requireView().findViewById<MaterialCardView>(ViewIds.card_yarismaya_giremiyorum)
            .setOnClickListener { updateSelection(1) }

        requireView().findViewById<MaterialCardView>(ViewIds.card_ses_cikmiyor)
            .setOnClickListener { updateSelection(2) }

        requireView().findViewById<MaterialCardView>(ViewIds.card_donma)
            .setOnClickListener { updateSelection(3) }

        requireView().findViewById<MaterialCardView>(ViewIds.card_can)
            .setOnClickListener { updateSelection(4) }

        requireView().findViewById<MaterialCardView>(ViewIds.card_joker_hesaba_yuklenmeme)
            .setOnClickListener { updateSelection(5) }

        requireView().findViewById<MaterialCardView>(ViewIds.card_parami_cekemiyorum)
            .setOnClickListener { updateSelection(6) }

        // Option 7 is also reached from the text watch below: skip(1) drops the value textChanges
        // emits at once on subscribe, so text already in the field does not select it; debounce
        // waits for one second without edits; observeOn brings the result back to the main thread,
        // because debounce emits on a background scheduler.
        requireView().findViewById<MaterialCardView>(ViewIds.card_diger)
            .setOnClickListener { updateSelection(7) }

        // Typing into the free-text field selects the "other" option
        textChangesDisposable = RxTextView.textChanges(requireView().findViewById<TextInputEditText>(ViewIds.input_diger))
            .skip(1)
            .debounce(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = { updateSelection(7) },
                onError = { throwable ->
                    logger.trackStatefulEvent("ui", Bundle().apply {
                        // The error is logged as a cancelled ui event instead of being rethrown,
                        // so the screen keeps running, but after onError the subscription has
                        // ended and further typing no longer selects option 7.
                        putString("exception", formatThrowable(throwable))
                        putString("caller", "FeedbackFragment")
                    },
                        ResultState.Cancelled)
                }
            )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Starts the profile load so that userName can be read when the message is built.
        profileViewModel.loadProfile()

        // The hosting activity must implement IconController, or this cast throws when
        // back is tapped.
        requireView().findViewById<ImageView>(ViewIds.image_back).setOnClickListener {
            (activity as FragmentContainerStackManager.IconController).resetIcon()
        }

        requireView().findViewById<AppCompatButton>(ViewIds.button_gonder).setOnClickListener {
            // Both this branch and the else below show the same empty-error snackbar: here when
            // option 7 is chosen with blank text, there when nothing is chosen.
            if (selectedIndex != -1) {

                if (selectedIndex == 7) {
                    val userInput = requireView().findViewById<TextInputEditText>(ViewIds.input_diger).text.toString()

                    // isBlank treats whitespace-only input as empty, which matches the trim
                    // applied when the text is put into the message.
                    if (userInput.isBlank()) {
                        val snackbar = Snackbar.make(
                                view!!,
                                getString(R.string.feedback_empty_error),
                                Snackbar.LENGTH_SHORT
                        ).setSnackbarBackgroundColor(ContextCompat.getColor(context!!, R.color.saturated_red))

                        snackbar.show()
                        // Returns only from the click lambda, so nothing is tracked and no email
                        // is sent for blank input.
                        return@setOnClickListener
                    }
                }

                // The body starts with the chosen label, or the trimmed typed text for option 7,
                // then a dashed separator and the device, build and username lines, each on its
                // own line.
                val message = StringBuilder()
                        .append(
                                when (selectedIndex) {
                                    0 -> requireView().findViewById<AppCompatTextView>(ViewIds.label_uygulama_calismiyor).text.toString()
                                    1 -> requireView().findViewById<AppCompatTextView>(ViewIds.label_yarismaya_giremiyorum).text.toString()
                                    2 -> requireView().findViewById<AppCompatTextView>(ViewIds.label_ses_cikmiyor).text.toString()
                                    3 -> requireView().findViewById<AppCompatTextView>(ViewIds.label_donma).text.toString()
                                    4 -> requireView().findViewById<AppCompatTextView>(ViewIds.label_can).text.toString()
                                    5 -> requireView().findViewById<AppCompatTextView>(ViewIds.label_joker_hesaba_yuklenmeme).text.toString()
                                    6 -> requireView().findViewById<AppCompatTextView>(ViewIds.label_parami_cekemiyorum).text.toString()
                                    7 -> requireView().findViewById<TextInputEditText>(ViewIds.input_diger).text.toString().trim()
                                    else -> requireView().findViewById<TextInputEditText>(ViewIds.input_diger).text.toString().trim()
                                }
                        )
                        .append("\n\n--------------------")
                        .append("\nPlatform: Android")
                        .append("\nPlatform Version: ${Build.VERSION.SDK_INT}")
                        .append("\nDevice Manufacturer: ${Build.MANUFACTURER}")
                        .append("\nDevice Model: ${Build.MODEL}")
                        .append("\nApp Version Name: 0.9.10")
                        .append("\nApp Version Code: 48")
                        .append("\nApp Build Type: release")
                        .append("\nUsername: ${profileViewModel.userName}")

                // Logs the chosen category; for option 7 a fixed string resource is sent in place
                // of the user's text, so the typed content does not go into the event.
                logger.trackEvent("email_feedback", Bundle().apply {
                    putString("item_name", when (selectedIndex) {
                        0 -> requireView().findViewById<AppCompatTextView>(ViewIds.label_uygulama_calismiyor).text.toString()
                        1 -> requireView().findViewById<AppCompatTextView>(ViewIds.label_yarismaya_giremiyorum).text.toString()
                        2 -> requireView().findViewById<AppCompatTextView>(ViewIds.label_ses_cikmiyor).text.toString()
                        3 -> requireView().findViewById<AppCompatTextView>(ViewIds.label_donma).text.toString()
                        4 -> requireView().findViewById<AppCompatTextView>(ViewIds.label_can).text.toString()
                        5 -> requireView().findViewById<AppCompatTextView>(ViewIds.label_joker_hesaba_yuklenmeme).text.toString()
                        6 -> requireView().findViewById<AppCompatTextView>(ViewIds.label_parami_cekemiyorum).text.toString()
                        7 -> getString(R.string.feedback_diger)
                        else -> getString(R.string.feedback_diger)
                    })
                })

                // Passes the built body with a fixed recipient and subject; the event above is
                // logged before this call whatever sendEmail then does.
                sendEmail(
                        activity!!,
                        listOf("feedback@app.example"),
                        "Geribildirim",
                        message.toString()
                )

            } else {
                // Reached when no card has been tapped and no text typed, so selectedIndex is
                // still -1.
                val snackbar = Snackbar.make(
                        view!!,
                        getString(R.string.feedback_empty_error),
                        Snackbar.LENGTH_SHORT
                ).setSnackbarBackgroundColor(ContextCompat.getColor(context!!, R.color.saturated_red))

                snackbar.show()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A debounced emission that arrived after this point would call updateSelection, whose
        // requireView throws IllegalStateException once the view is gone.
        textChangesDisposable?.dispose()
    }

    override fun onBeforeShow() {
        super.onBeforeShow()

        // Skips recoloring while the fragment has no context, which also guards the context!!
        // calls inside.
        if (context != null) {
            // The gray_light color with lightStatusIcons is used only from API 23, the level where
            // Android added light status bar styling; older devices get secondaryColor without
            // that flag.
            if (Build.VERSION.SDK_INT >= 23) {
                activity?.setStatusBarColor(ContextCompat.getColor(context!!, R.color.gray_light), lightStatusIcons = true)
            } else {
                activity?.setStatusBarColor(ContextCompat.getColor(context!!, R.color.secondaryColor))
            }
        }
    }

    /**
     * Repeats the status bar coloring from onBeforeShow, then logs the screen view only while an
     * activity is attached.
     */
    override fun onSelected() {
        super.onSelected()

        if (context != null) {
            if (Build.VERSION.SDK_INT >= 23) {
                activity?.setStatusBarColor(ContextCompat.getColor(context!!, R.color.gray_light), lightStatusIcons = true)
            } else {
                activity?.setStatusBarColor(ContextCompat.getColor(context!!, R.color.secondaryColor))
            }
        }

        activity?.let { logger.trackScreen(it, "Feedback Screen") }
    }

    // Checks the radio image of the chosen option and unchecks the others
    private fun updateSelection(index: Int) {
        // Stored for any index; only the image redraw below is limited to 0..7.
        selectedIndex = index

        // All eight images are set on every call, so exactly one shows as checked; for example,
        // index 3 checks image_donma and unchecks the other seven.
        when (index) {
            in 0..7 -> {
                requireView().findViewById<ImageView>(ViewIds.image_uygulama_calismiyor)
                    .setImageResource(
                            if (index == 0) R.drawable.radio_checked
                            else R.drawable.radio_unchecked
                    )
                requireView().findViewById<ImageView>(ViewIds.image_yarismaya_giremiyorum)
                    .setImageResource(
                            if (index == 1) R.drawable.radio_checked
                            else R.drawable.radio_unchecked
                    )
                requireView().findViewById<ImageView>(ViewIds.image_ses_cikmiyor)
                    .setImageResource(
                            if (index == 2) R.drawable.radio_checked
                            else R.drawable.radio_unchecked
                    )
                requireView().findViewById<ImageView>(ViewIds.image_donma)
                    .setImageResource(
                            if (index == 3) R.drawable.radio_checked
                            else R.drawable.radio_unchecked
                    )
                requireView().findViewById<ImageView>(ViewIds.image_can)
                    .setImageResource(
                            if (index == 4) R.drawable.radio_checked
                            else R.drawable.radio_unchecked
                    )
                requireView().findViewById<ImageView>(ViewIds.image_joker_hesaba_yuklenmeme)
                    .setImageResource(
                            if (index == 5) R.drawable.radio_checked
                            else R.drawable.radio_unchecked
                    )
                requireView().findViewById<ImageView>(ViewIds.image_parami_cekemiyorum)
                    .setImageResource(
                            if (index == 6) R.drawable.radio_checked
                            else R.drawable.radio_unchecked
                    )
                requireView().findViewById<ImageView>(ViewIds.image_diger)
                    .setImageResource(
                            if (index == 7) R.drawable.radio_checked
                            else R.drawable.radio_unchecked
                    )
            }
        }
    }
}
