/*
 * Reshapes ResponseState values so that one layer passes on only the parts another needs. The
 * dispatchLoadingEmptyError pair keeps errors but drops success data, which lets the type
 * parameter change; the dispatchLoadingEmptySuccess pair keeps data and hides errors. Each has a
 * plain form and a one-item Observable form, and distinctResponseUntilChanged filters repeated
 * states in a stream.
 */
package com.evnetia.oynakazan.domain.model

import io.reactivex.Observable

/**
 * Success has no OUT value to carry, so it becomes Empty; Error keeps its throwable.
 */
fun <OUT, IN> ResponseState<out IN>.dispatchLoadingEmptyError(): ResponseState<OUT> {
    // The when has no else branch, so a new ResponseState subtype stops this compiling until it is
    // handled; for example a Success holding a list becomes Empty<OUT>, while Error(e) keeps e.
    return when (this) {
        is ResponseState.Loading -> ResponseState.Loading<OUT>()
        is ResponseState.Empty -> ResponseState.Empty<OUT>()
        is ResponseState.Error -> ResponseState.Error(throwable)
        is ResponseState.Success -> ResponseState.Empty<OUT>()
    }
}
/**
 * Error is dropped into Empty, so only Success reaches the caller with data.
 */
fun <T> ResponseState<out T>.dispatchLoadingEmptySuccess():ResponseState<T> {
    // Error(e) becomes Empty, so e is lost: Loading followed by Error reaches the caller as
    // Loading followed by Empty.
    return when (this) {
        is ResponseState.Loading -> ResponseState.Loading<T>()
        is ResponseState.Empty -> ResponseState.Empty<T>()
        is ResponseState.Error -> ResponseState.Empty<T>()
        is ResponseState.Success -> ResponseState.Success<T>(data)
    }
}

/**
 * Same mapping as dispatchLoadingEmptyError, wrapped as a one-item Observable.
 */
fun <OUT, IN> ResponseState<out IN>.dispatchLoadingEmptyErrorObservable(): Observable<ResponseState<OUT>> {
    // Every branch wraps one value with Observable.just, so the stream emits once and completes.
    return when (this) {
        is ResponseState.Loading -> Observable.just(ResponseState.Loading<OUT>())
        is ResponseState.Empty -> Observable.just(ResponseState.Empty<OUT>())
        is ResponseState.Error -> Observable.just(ResponseState.Error(throwable))
        is ResponseState.Success -> Observable.just(ResponseState.Empty<OUT>())
    }
}

/**
 * Same mapping as dispatchLoadingEmptySuccess, wrapped as a one-item Observable.
 */
fun <T> ResponseState<out T>.dispatchLoadingEmptySuccessObservable(): Observable<ResponseState<T>> {
    return when (this) {
        is ResponseState.Loading -> Observable.just(ResponseState.Loading<T>())
        is ResponseState.Empty -> Observable.just(ResponseState.Empty<T>())
        is ResponseState.Error -> Observable.just(ResponseState.Empty<T>())
        is ResponseState.Success -> Observable.just(ResponseState.Success<T>(data))
    }
}

/**
 * Plain equals would never match two Loading or two Empty instances.
 */
fun <T> Observable<ResponseState<T>>.distinctResponseUntilChanged(): Observable<ResponseState<T>> {
    // Only back-to-back repeats are dropped, so Loading, Empty, Loading still emits all three.
    return distinctUntilChanged(DistinctStateComparator)
}
