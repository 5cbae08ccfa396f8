/*
 * There are four states a UI result can be in. Only Success carries data, and Error may carry a
 * throwable.
 */
package com.evnetia.oynakazan.presentation.model

sealed class UIResultState<DATA> {
    class Loading<DATA> : UIResultState<DATA>()
    class Empty<DATA> : UIResultState<DATA>()
    data class Success<DATA>(val data: DATA) : UIResultState<DATA>()
    data class Error<DATA>(val throwable: Throwable? = null) : UIResultState<DATA>()
}
