/*
 * Stream protocol tags, where each object's name is its string tag, with the letter case kept
 * exactly as written.
 */
package com.evnetia.oynakazan.domain.model.contest

sealed class StreamProtocol(val name: String) {
    object HSL : StreamProtocol("hls")
    object DASH : StreamProtocol("dash")
    object SMOOTH_STREAMING : StreamProtocol("SmoothStreaming")
    object EXTRACTOR : StreamProtocol("Extractor")
}
