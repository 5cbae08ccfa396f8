package com.evnetia.oynakazan.presentation.model

class TestSoundIds {
    /**
     * Starts empty; ContestActivity fills it in idOrder when the sound pool loads.
     */
    val ids: MutableList<Int> = ArrayList()
}
