package com.evnetia.oynakazan.presentation.model

import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.presentation.util.ErrorMapper

class UIResultStateMapper : ErrorMapper {

    /**
     * Loading and Empty carry no data and become new instances; an Error's throwable passes
     * through translateError first.
     */
    fun <T> mapFromResponseState(responseState: ResponseState<T>): UIResultState<T> = when (responseState) {
        is ResponseState.Loading<*> -> UIResultState.Loading()
        is ResponseState.Empty<*> -> UIResultState.Empty()
        is ResponseState.Success<T> -> UIResultState.Success(responseState.data)
        is ResponseState.Error -> UIResultState.Error(responseState.throwable.translateError())
    }

}
