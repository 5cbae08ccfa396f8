package com.evnetia.oynakazan.presentation.model

class TestSoundIds {
    /**
     * Starts empty, and the read-only List type offers no way to add ids.
     */
    val ids: List<Int> = ArrayList()
}
