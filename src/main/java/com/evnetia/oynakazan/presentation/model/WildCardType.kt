/*
 * Names the four kinds a WildCardPackageModel's type field can hold.
 */
package com.evnetia.oynakazan.presentation.model

enum class WildCardType {
    EXTRA_LIFE, DOUBLE_ANSWER, ELIMINATE_ANSWER, FULL,
}
