/*
 * Shows an about screen inside the container-stack navigation, with a version label and tappable
 * cards, icons and labels. Click listeners set in onActivityCreated do one of three things: push
 * another screen into HomeActivity's home container, open a web page (through createIntent or
 * openUrl), or show a lazily built dialog. The rate and social handlers also log a "click" event
 * first. The container manager calls onBeforeShow and onSelected, which both recolor the status
 * bar, and onSelected also logs a screen view. onDestroy dismisses the dialog only if it was ever
 * created.
 */
package com.evnetia.oynakazan.presentation.ui.screens

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager
import com.evnetia.oynakazan.presentation.navigation.homeContainer
import com.evnetia.oynakazan.presentation.navigation.howToPlayScreen
import com.evnetia.oynakazan.presentation.navigation.feedbackScreen
import com.evnetia.oynakazan.presentation.ui.home.home.HomeActivity
import com.evnetia.oynakazan.presentation.ui.setStatusBarColor
import com.evnetia.oynakazan.presentation.ui.web_view.createIntent
import com.evnetia.oynakazan.presentation.util.openUrl
import com.oynakazanapp.android.R
import kotlinx.android.synthetic.main.about_fragment.*
import org.koin.android.ext.android.inject

class AboutFragment : Fragment(), FragmentContainerStackManager.ContainerFragment {

    /**
     * Resolved from Koin on first use; shared by the click handlers and onSelected.
     */
    private val logger: AnalyticsTracker by inject()
    // Kept as a separate Lazy so onDestroy can tell whether the dialog was ever created
    private val jokerKoduGirDialogLazy = lazy { JokerCodeDialog(context!!) { kod -> } }
    /**
     * The first read builds the dialog with context!!, so it must happen while the fragment is
     * attached; later reads return the same instance.
     */
    private val jokerKoduGirDialog: JokerCodeDialog by jokerKoduGirDialogLazy

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.about_fragment, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Hardcoded text; the SuppressLint annotation above silences the lint warning about
        // setting literal strings.
        label_version.text = "Oyna Kazan v 48"
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The handlers cast activity, so the host must implement IconController and be a
        // HomeActivity, or a tap throws ClassCastException. Back does not pop this fragment
        // itself; it delegates to resetIcon on the host.
        image_back.setOnClickListener {
            (activity as FragmentContainerStackManager.IconController).resetIcon()
        }

        // The first tap triggers the lazy creation; later taps show the same dialog again.
        card_joker.setOnClickListener {
            jokerKoduGirDialog.dialog.show()
        }
        // This card and the next stay in the app by pushing a screen onto homeContainer instead of
        // starting an activity.
        card_nasil_oynanir.setOnClickListener {
            (activity as HomeActivity).openInContainer(
                howToPlayScreen,
                homeContainer
            )
        }
        card_geribildirim.setOnClickListener {
            (activity as HomeActivity).openInContainer(
                feedbackScreen,
                homeContainer
            )
        }
        // The FAQ, privacy and terms links open the web-view activity titled from a string
        // resource and log no analytics event.
        card_faq.setOnClickListener {
            startActivity(context!!.createIntent("https://content.quizapp.example/faq.html", getString(R.string.faq)))
        }
        // Each rate and social handler builds a fresh Bundle whose item_name tells the targets
        // apart under the shared "click" event, then leaves through openUrl.
        card_rate.setOnClickListener {
            val params = Bundle()
            params.putString("item_name", "rate")
            logger.trackEvent("click", params)
            openUrl(
                context!!,
                "https://play.google.com/store/apps/details?id=com.example.quizapp"
            )
        }
        image_facebook.setOnClickListener {
            val params = Bundle()
            params.putString("item_name", "facebook")
            logger.trackEvent("click", params)
            openUrl(
                context!!,
                "https://www.facebook.com/examplequizapp"
            )
        }
        image_instagram.setOnClickListener {
            val params = Bundle()
            params.putString("item_name", "instagram")
            logger.trackEvent("click", params)
            openUrl(
                context!!,
                "https://www.instagram.com/examplequizapp"
            )
        }
        image_twitter.setOnClickListener {
            val params = Bundle()
            params.putString("item_name", "twitter")
            logger.trackEvent("click", params)
            openUrl(
                context!!,
                "https://twitter.com/examplequizapp"
            )
        }
        image_youtube.setOnClickListener {
            val params = Bundle()
            params.putString("item_name", "youtube")
            logger.trackEvent("click", params)
            openUrl(
                context!!,
                "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"
            )
        }
        label_gizlilik.setOnClickListener {
            startActivity(
                context!!.createIntent(
                    "https://content.quizapp.example/privacy.html",
                    getString(R.string.gizlilik_politikasi)
                )
            )
        }
        label_sartlar.setOnClickListener {
            startActivity(
                context!!.createIntent(
                    "https://content.quizapp.example/terms.html",
                    getString(R.string.kullanim_ve_uyelik)
                )
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Checking isInitialized avoids building a dialog only to dismiss it, which would also
        // require a non-null context.
        if (jokerKoduGirDialogLazy.isInitialized()) jokerKoduGirDialog.dialog.dismiss()
    }

    /**
     * On API 23 and above this passes light gray plus true; older versions use secondaryColor
     * through the one-argument overload. Nothing happens when context is null.
     */
    override fun onSelected() {
        super.onSelected()
        context?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity?.setStatusBarColor(
                    ContextCompat.getColor(it, R.color.gray_light),
                    true
                )
            } else {
                activity?.setStatusBarColor(ContextCompat.getColor(it, R.color.secondaryColor))
            }
        }
        // Only selection logs the screen, so onBeforeShow alone records nothing.
        activity?.let { logger.trackScreen(it, "About Screen") }
    }

    /**
     * Repeats the status-bar logic of onSelected so the colors are set before the screen appears;
     * any color change must be made in both methods.
     */
    override fun onBeforeShow() {
        super.onBeforeShow()
        context?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity?.setStatusBarColor(
                    ContextCompat.getColor(it, R.color.gray_light),
                    true
                )
            } else {
                activity?.setStatusBarColor(ContextCompat.getColor(it, R.color.secondaryColor))
            }
        }
    }

}
