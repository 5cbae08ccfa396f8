package com.evnetia.oynakazan.presentation.stream_player

import com.google.android.exoplayer2.f
import com.google.android.exoplayer2.upstream.i

class StreamLoadControl :
    f(
        i(true, 65536), //0x10000
        6000,
        6000,
        2500, //0x9c4
        2500, //0x9c4
        -1,
        true, null
    ) {


    /**
     * Returns true for every buffered duration and playback speed.
     */
    override fun a(
        bufferedDurationUs: Long,
        playbackSpeed: Float
    ):Boolean {
        return true
    }


}
