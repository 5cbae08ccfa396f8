/*
 * Groups three avatar prefix strings, one each for large, medium and small sizes.
 */
package com.evnetia.oynakazan.domain.model.home

data class AvatarPrefixes(
    val large: String,
    val medium: String,
    val small: String
)
