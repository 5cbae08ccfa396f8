/*
 * Buffering policy for the stream player. Minimum and maximum buffer are both 6000 ms, 2500 ms
 * must be buffered after a rebuffer, and time thresholds take priority over byte size.
 */
package com.evnetia.oynakazan.presentation.stream_player

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.upstream.DefaultAllocator

class StreamLoadControl :
    DefaultLoadControl(
        DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE),
        6000,
        6000,
        DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS,
        2500,
        DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES,
        true,
        DefaultLoadControl.DEFAULT_BACK_BUFFER_DURATION_MS,
        DefaultLoadControl.DEFAULT_RETAIN_BACK_BUFFER_FROM_KEYFRAME
    ) {


    /**
     * Ignores position, buffered duration and speed, so the 6000 ms maximum set above never halts
     * loading.
     */
    override fun shouldContinueLoading(
        playbackPositionUs: Long,
        bufferedDurationUs: Long,
        playbackSpeed: Float
    ):Boolean {
        return true
    }


}
