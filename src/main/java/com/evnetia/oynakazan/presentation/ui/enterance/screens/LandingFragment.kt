/*
 * Shows the landing layout and moves the user on to the entrance container when its start button
 * is tapped. As a container fragment it reports its screen view to analytics in onSelected,
 * whenever the container stack selects it, and not when its view is created.
 */
package com.evnetia.oynakazan.presentation.ui.enterance.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import com.oynakazanapp.android.R
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.presentation.base.ScopedFragment
import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager
import com.evnetia.oynakazan.presentation.navigation.entranceContainer
import com.evnetia.oynakazan.presentation.ui.enterance.activity.EntranceActivity
import org.koin.android.ext.android.get

class LandingFragment : ScopedFragment(), FragmentContainerStackManager.ContainerFragment {

    /**
     * The tracker is resolved from Koin on first use, and onSelected is the only place that reads
     * it.
     */
    private val logger by lazy { get<AnalyticsTracker>() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.landing_fragment, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Opens the entrance container only when hosted by EntranceActivity; under any other
        // activity the click does nothing.
        requireView().findViewById<AppCompatButton>(R.id.button_basla).setOnClickListener {
            (activity as? EntranceActivity)?.openContainer(entranceContainer)
        }
    }

    override fun onSelected() {
        // Nothing is tracked while the fragment is detached, because activity is null then and the
        // let block is skipped.
        activity?.let { logger.trackScreen(activity = it, screenName = "Landing Screen") }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
