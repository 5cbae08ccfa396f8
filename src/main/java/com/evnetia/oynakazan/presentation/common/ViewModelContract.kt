package com.evnetia.oynakazan.presentation.common

/**
 * Marker for the app's view models; AuthViewModel implements it and no member is called on it.
 */
interface ViewModelContract
