/*
 * Shows the notification settings screen inside a FragmentContainerStackManager container, with a
 * back icon that asks the host activity to reset its icon. onBeforeShow and onSelected apply the
 * same status bar colour, so the bar matches whether the screen is only shown or also selected.
 * From API 23 the colour is gray_light with the extra true flag; below that it is secondaryColor.
 * Nothing changes if the fragment has no context or activity.
 */
package com.evnetia.oynakazan.presentation.ui.screens

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager
import com.evnetia.oynakazan.presentation.ui.setStatusBarColor
import com.oynakazanapp.android.R
import kotlinx.android.synthetic.main.notification_settings_fragment.*

class NotificationSettingsFragment : Fragment(), FragmentContainerStackManager.ContainerFragment {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.notification_settings_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Only defers to the base class; the back listener is wired in onActivityCreated instead.
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Throws ClassCastException if the host activity does not implement
        // IconController.
        image_back.setOnClickListener {
            (activity as FragmentContainerStackManager.IconController).resetIcon()
        }
    }

    override fun onBeforeShow() {
        super.onBeforeShow()
        context?.let { c ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity?.let {
                    it.setStatusBarColor(ContextCompat.getColor(c, R.color.gray_light), true)
                }
            } else {
                activity?.let {
                    it.setStatusBarColor(ContextCompat.getColor(c, R.color.secondaryColor))
                }
            }
        }
    }

    override fun onSelected() {
        // Repeats onBeforeShow's colouring, so the bar is set again each time the container
        // selects this screen.
        super.onSelected()
        context?.let { c ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity?.let {
                    it.setStatusBarColor(ContextCompat.getColor(c, R.color.gray_light), true)
                }
            } else {
                activity?.let {
                    it.setStatusBarColor(ContextCompat.getColor(c, R.color.secondaryColor))
                }
            }
        }
    }
}
