/*
 * Tells whether two response states count as the same, for RxJava's distinctUntilChanged; states
 * of two different kinds never match.
 */
package com.evnetia.oynakazan.domain.model

import io.reactivex.functions.BiPredicate

internal object DistinctStateComparator : BiPredicate<ResponseState<*>, ResponseState<*>> {
    override fun test(previousItem: ResponseState<*>, currentItem: ResponseState<*>): Boolean {
        return when {
            // Loading and Empty hold nothing, so matching in kind alone makes them equal.
            previousItem is ResponseState.Loading && currentItem is ResponseState.Loading -> true
            previousItem is ResponseState.Empty && currentItem is ResponseState.Empty -> true
            // Success compares only its payload, using that type's equals.
            previousItem is ResponseState.Success && currentItem is ResponseState.Success ->
                previousItem.data == currentItem.data
            previousItem is ResponseState.Error && currentItem is ResponseState.Error ->
                previousItem == currentItem
            else -> false
        }
    }
}
