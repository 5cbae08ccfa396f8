/*
 * Shows a how-to-play screen that streams one progressive video through ExoPlayer inside a
 * container run by FragmentContainerStackManager. initializePlayer builds the player, binds it to
 * player_view and prepares the media from buildMediaSource. releasePlayer frees the player and
 * clears the field. The API level decides whether start/stop or resume/pause create and release
 * it. When the container shows or selects the screen, the status bar is recoloured, and selection
 * also logs a screen view.
 */
package com.evnetia.oynakazan.presentation.ui.screens

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.BaseMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager
import com.evnetia.oynakazan.presentation.ui.setStatusBarColor
import com.oynakazanapp.android.R
import kotlinx.android.synthetic.main.how_to_play_fragment.*
import org.koin.android.ext.android.inject

class HowToPlayFragment : Fragment(), FragmentContainerStackManager.ContainerFragment {

    /**
     * Non-null only between initializePlayer and releasePlayer; onResume treats null as the cue to
     * build a new player.
     */
    private var player: SimpleExoPlayer? = null

    private val logger: AnalyticsTracker by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.how_to_play_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Throws ClassCastException if the host activity does not implement
        // IconController.
        image_back.setOnClickListener {
            (activity as FragmentContainerStackManager.IconController).resetIcon()
        }
    }

    public override fun onStart() {
        super.onStart()

        // From API 24 a fragment can be visible without being resumed, as in multi-window, so on
        // those versions the player is built on start and kept until onStop.
        if (Util.SDK_INT > 23) initializePlayer()
    }

    public override fun onResume() {
        super.onResume()

        // On API 23 and below the player lives from resume to pause; on newer versions the null
        // check builds one only if onStart left none in place.
        if (Util.SDK_INT <= 23 || player == null) {
            initializePlayer()
        }
    }

    public override fun onPause() {
        super.onPause()

        if (Util.SDK_INT <= 23) releasePlayer()
    }

    public override fun onStop() {
        super.onStop()

        if (Util.SDK_INT > 23) releasePlayer()
    }

    private fun buildMediaSource(): BaseMediaSource {
        // The JVM system property oynakazan.howToPlay.videoUrl may point it elsewhere (a run against the stand-in)
        val uri = Uri.parse(System.getProperty("oynakazan.howToPlay.videoUrl", "https://media.example/howto360.mp4"))
        // context!! throws if the fragment is detached; the user agent sent with requests is built
        // from the app name string.
        val dataSourceFactory = DefaultDataSourceFactory(context!!, Util.getUserAgent(context!!, getString(R.string.app_name)))
        return ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
    }

    private fun initializePlayer() {
        // Adaptive selection lets the player switch between track variants when the source offers
        // more than one.
        val trackSelector = DefaultTrackSelector(AdaptiveTrackSelection.Factory())

        player = SimpleExoPlayer.Builder(context!!, DefaultRenderersFactory(context!!)).setTrackSelector(trackSelector).setLoadControl(DefaultLoadControl()).build()

        player?.let { exoPlayer ->
            player_view.let {
                it.player = exoPlayer
                exoPlayer.setPlayWhenReady(true)
                exoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF)
                exoPlayer.setShuffleModeEnabled(false)
                // Both flags true reset the position and state, so each new player starts the
                // video from the beginning; with playWhenReady set it plays once enough is
                // buffered, and with repeat off it stops at the end.
                exoPlayer.prepare(buildMediaSource(), true, true)
            }
        }
    }

    private fun releasePlayer() {
        player?.let {
            it.release()
            // Clearing the field after release lets onResume's null check build a fresh player
            // later.
            player = null
        }
    }

    override fun onBeforeShow() {
        super.onBeforeShow()
        // Does nothing unless the fragment has both a context and an activity, so a detached
        // fragment never touches the status bar.
        context?.let { c ->
            activity?.let {
                it.setStatusBarColor(ContextCompat.getColor(c, R.color.primaryDarkColor))
            }
        }
    }

    override fun onSelected() {
        super.onSelected()
        context?.let { c ->
            activity?.let {
                it.setStatusBarColor(ContextCompat.getColor(c, R.color.primaryDarkColor))
            }
        }

        activity?.let {
            // Logged on every selection but not in onBeforeShow, so a screen that is shown without
            // being selected records no view.
            logger.trackScreen(it, "How To Play Screen")
        }
    }
}
