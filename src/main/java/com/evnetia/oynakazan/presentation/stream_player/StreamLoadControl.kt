package com.evnetia.oynakazan.presentation.stream_player

import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.upstream.DefaultAllocator

class StreamLoadControl :
    DefaultLoadControl(
        DefaultAllocator(true, 65536), //0x10000
        6000,
        6000,
        2500, //0x9c4
        2500, //0x9c4
        -1,
        true,
        DefaultLoadControl.DEFAULT_BACK_BUFFER_DURATION_MS,
        DefaultLoadControl.DEFAULT_RETAIN_BACK_BUFFER_FROM_KEYFRAME
    ) {


    /**
     * Returns true for every buffered duration and playback speed.
     */
    override fun shouldContinueLoading(
        playbackPositionUs: Long,
        bufferedDurationUs: Long,
        playbackSpeed: Float
    ):Boolean {
        return true
    }


}
