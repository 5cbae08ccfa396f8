package com.evnetia.oynakazan.presentation.stream_player

import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.google.android.exoplayer2.ad
import com.google.android.exoplayer2.ae
import com.google.android.exoplayer2.audio.b
import com.google.android.exoplayer2.source.dash.c
import com.google.android.exoplayer2.source.hls.j
import com.google.android.exoplayer2.source.smoothstreaming.d
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.l
import com.google.android.exoplayer2.util.ab
import com.google.android.exoplayer2.w
import com.evnetia.oynakazan.domain.model.contest.StreamProtocol
import com.oynakazanapp.android.R
import java.util.Locale

/**
 * Reads the URL and protocol through lambdas on every start, so each new player uses their latest
 * values.
 */
class StreamPlayerWrapper(
    private val context: Context,
    private val getStreamUrl: () -> String,
    private val getStreamProtocol: () -> String,
    private val createPlayerEventListener: () -> w.a
) : LifecycleObserver {

    private var player: ad? = null
    private var playerEventListener: w.a? = null

    private var trackSelectorParams = ae.a()
    private var playbackPosition = 0L

    var playerView: PlayerView? = null
        private set

    /**
     * Call before startPlayback, or the player is built without a view attached.
     */
    fun createPlayerView() {
        playerView = PlayerView(context).apply {
            setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM)
            setUseController(false)
            setUseArtwork(false)
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
        }
    }

    private fun createMediaSource(): com.google.android.exoplayer2.source.a {
        val streamUrl = Uri.parse(getStreamUrl.invoke())
        val userAgent = ab.a(context, context.getString(R.string.app_name))
        val dataSourceFactory = l(context, userAgent)

        // Matching trims and ignores case, so " DASH " picks the DASH branch; an unknown protocol
        // falls back to the HSL branch.
        val source: com.google.android.exoplayer2.source.a = when (getStreamProtocol.invoke().trim().lowercase(Locale.getDefault())) {
            StreamProtocol.HSL.name.lowercase(Locale.getDefault()) -> j.a(dataSourceFactory).a(streamUrl)
            StreamProtocol.DASH.name.lowercase(Locale.getDefault()) -> c.c(dataSourceFactory).a(streamUrl)
            StreamProtocol.SMOOTH_STREAMING.name.lowercase(Locale.getDefault()) -> d.a(dataSourceFactory).a(streamUrl)
            StreamProtocol.EXTRACTOR.name.lowercase(Locale.getDefault()) -> com.google.android.exoplayer2.source.j.a(dataSourceFactory).a(streamUrl)
            else -> j.a(dataSourceFactory).a(streamUrl)
        }
        return source
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun resume() {
        // Also starts when no player exists yet, such as after start returned early on a blank
        // URL.
        if (ab.a <= 23 || player == null) startPlayback()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        // With ab.a above 23, start pairs with stop; otherwise resume pairs with pause.
        if (ab.a > 23) startPlayback()
    }

    fun startPlayback() {
        // Returning before release keeps any running player alive when the URL is blank.
        if (getStreamUrl.invoke().isBlank()) return

        // Releases the previous player and listener first, so calling this twice does not leave
        // two players.
        release()

        val trackSelectionFactory = com.google.android.exoplayer2.d.a.a()
        val trackSelector = com.google.android.exoplayer2.d.c(trackSelectionFactory).apply {
            a(
                com.google.android.exoplayer2.d.c.d()
                    .a(2, true)
                    .a()
            )
        }

        val renderer: Int = 2

        val renderersFactory = com.google.android.exoplayer2.h(context, renderer)

        player = com.google.android.exoplayer2.j.a(context, renderersFactory, trackSelector, StreamLoadControl())
        player?.a(buildAudioAttributes())
        player?.apply {
            playerView?.let {
                // Keeps the last frame on screen while a new player replaces the old one.
                it.setKeepContentOnPlayerReset(true)
                it.player = this
            }
            a(true)
            a(0)
            b(false)
            playerEventListener = createPlayerEventListener.invoke()
            a(playerEventListener)
            prepareMediaSource()
        }
    }

    fun prepareMediaSource() {
        // Each prepare restarts the stored position from zero.
        playbackPosition = 0L
        player?.let {
            it.a(createMediaSource(), true, true)
        }
    }

    private fun buildAudioAttributes(): b {
        val builder = b.a()
        builder.a(3)
        builder.b(1)
        return builder.a()
    }

    fun setPlaying(isPlaying: Boolean) {
    }


    /**
     * The fields are cleared afterwards, so a second release does nothing.
     */
    private fun release() {
        setPlaying(false)
        player?.let {
            it.o()
            playerEventListener?.let { listener -> it.b(listener) }
            player = null
            playerEventListener = null
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun pause() {
        if (ab.a <= 23) release()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop() {
        if (ab.a > 23) release()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        // Releases no matter what ab.a is, because release also works when no player exists.
        release()
    }


}
