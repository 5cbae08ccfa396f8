/*
 * Plays a stream into a PlayerView and builds a fresh ExoPlayer each time playback starts. As a
 * lifecycle observer, it starts on ON_START and releases on ON_STOP when the SDK is above 23. At
 * 23 or below it uses ON_RESUME and ON_PAUSE instead, and it releases on ON_DESTROY in every case.
 * The URL, protocol and event listener come from the supplied lambdas, which are read again on
 * every start. createPlayerView must run before startPlayback, or the new player is attached to no
 * view.
 */
package com.evnetia.oynakazan.presentation.stream_player

import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.Player
import com.evnetia.oynakazan.domain.model.contest.StreamProtocol
import com.oynakazanapp.android.R
import java.util.Locale

class StreamPlayerWrapper(
    private val context: Context,
    private val getStreamUrl: () -> String,
    private val getStreamProtocol: () -> String,
    private val createPlayerEventListener: () -> Player.EventListener
) : LifecycleObserver {

    /**
     * Null whenever no playback session exists. release sets it back to null.
     */
    private var player: SimpleExoPlayer? = null
    /**
     * Kept so that release can detach the same listener instance it added.
     */
    private var playerEventListener: Player.EventListener? = null

    private var trackSelectorParams = DefaultTrackSelector.Parameters.DEFAULT_WITHOUT_CONTEXT
    private var playbackPosition = 0L

    /**
     * Null until createPlayerView runs, and only this class assigns it.
     */
    var playerView: PlayerView? = null
        private set

    /**
     * The view fills its parent, zoom-crops the video, and shows no controls, artwork or buffering
     * spinner. Calling this again replaces the view, and an existing player is not attached to the
     * new view until the next startPlayback.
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

    private fun createMediaSource(): MediaSource {
        val mediaItem = MediaItem.fromUri(Uri.parse(getStreamUrl.invoke()))
        val userAgent = Util.getUserAgent(context, context.getString(R.string.app_name))
        val dataSourceFactory = DefaultDataSourceFactory(context, userAgent)

        // The protocol is trimmed and lowercased before matching. For example, " DASH " becomes
        // "dash" and selects DashMediaSource. An unknown or empty value falls back to HLS, the
        // same as the HSL entry.
        return when (getStreamProtocol.invoke().trim().lowercase(Locale.ROOT)) {
            StreamProtocol.HSL.name.lowercase(Locale.ROOT) -> HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            StreamProtocol.DASH.name.lowercase(Locale.ROOT) -> DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            StreamProtocol.SMOOTH_STREAMING.name.lowercase(Locale.ROOT) -> SsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            StreamProtocol.EXTRACTOR.name.lowercase(Locale.ROOT) -> ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            else -> HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun resume() {
        // At SDK 23 or below this always restarts playback. Above 23 it only retries when start
        // left no player, for example because the URL was blank at that time.
        if (Util.SDK_INT <= 23 || player == null) startPlayback()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        // With Util.SDK_INT above 23, start pairs with stop; otherwise resume pairs with pause.
        if (Util.SDK_INT > 23) startPlayback()
    }

    fun startPlayback() {
        // A blank URL returns here before release, so any player already running keeps playing.
        if (getStreamUrl.invoke().isBlank()) return

        // Releasing first ensures that each call ends with exactly one player and one listener.
        release()

        val trackSelectionFactory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(context, trackSelectionFactory).apply {
            setParameters(
                DefaultTrackSelector.ParametersBuilder(context)
                    .setRendererDisabled(2, true)
                    .build()
            )
        }

        // Extension renderers are preferred over platform decoders when both are available.
        val renderersFactory = DefaultRenderersFactory(context).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)

        player = SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector).setLoadControl(StreamLoadControl()).build()
        // Passing false means the player does not manage audio focus itself.
        player?.setAudioAttributes(buildAudioAttributes(), false)
        player?.apply {
            playerView?.let {
                // Keeps the last frame on screen while the player is reset or replaced.
                it.setKeepContentOnPlayerReset(true)
                it.player = this
            }
            // Playback begins as soon as preparation finishes, without a separate play call.
            setPlayWhenReady(true)
            setRepeatMode(Player.REPEAT_MODE_OFF)
            setShuffleModeEnabled(false)
            // A new listener is made for each player and stored so that release can remove it.
            playerEventListener = createPlayerEventListener.invoke()
            addListener(playerEventListener!!)
            prepareMediaSource()
        }
    }

    /**
     * Public so callers can reload the stream on the current player. Both reset flags are true, so
     * playback restarts from the default position with prior state cleared. Does nothing when no
     * player exists.
     */
    fun prepareMediaSource() {
        playbackPosition = 0L
        player?.let {
            it.prepare(createMediaSource(), true, true)
        }
    }

    private fun buildAudioAttributes(): AudioAttributes {
        val builder = AudioAttributes.Builder()
        builder.setContentType(C.CONTENT_TYPE_MOVIE)
        builder.setUsage(C.USAGE_MEDIA)
        return builder.build()
    }

    fun setPlaying(isPlaying: Boolean) {
    }


    /**
     * Does nothing when no player exists, so repeated pause, stop and destroy calls are harmless.
     * Clearing both fields lets the next startPlayback build everything anew.
     */
    private fun release() {
        setPlaying(false)
        player?.let {
            it.release()
            playerEventListener?.let { listener -> it.removeListener(listener) }
            player = null
            playerEventListener = null
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun pause() {
        // Mirrors resume: at SDK 23 or below, the session ends when the activity pauses.
        if (Util.SDK_INT <= 23) release()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop() {
        // Mirrors start: above SDK 23, the session ends when the activity stops.
        if (Util.SDK_INT > 23) release()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        // Releases no matter what Util.SDK_INT is, because release also works when no player exists.
        release()
    }


}
