/*
 * Holds one ranked profile row; isMe and isEmpty default to false.
 */
package com.evnetia.oynakazan.presentation.model

data class SiralamaProfileModel(
    val name: String,
    val image: String,
    val order: Int,
    val amount: String,
    val currency: String,
    val isMe: Boolean = false,
    val isEmpty: Boolean = false
)
