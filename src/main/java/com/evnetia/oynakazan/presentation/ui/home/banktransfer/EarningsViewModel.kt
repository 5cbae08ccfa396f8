/*
 * Runs earnings transfers to a bank or to Param and exposes the progress of each as LiveData for
 * the UI. Each transfer call subscribes to a use case stream, maps every emitted response state
 * through the UI mapper, switches to the main thread and writes the result to that transfer's
 * LiveData. A stream error is logged as a cancelled analytics event and published as an Error
 * state with a translated message. All subscriptions share one CompositeDisposable, which is
 * disposed when the ViewModel is cleared.
 */
package com.evnetia.oynakazan.presentation.ui.home.banktransfer

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.model.earnings.BankTransferModel
import com.evnetia.oynakazan.domain.transfer.BankEarningsLabelsProvider
import com.evnetia.oynakazan.domain.transfer.BankTransferUseCase
import com.evnetia.oynakazan.domain.transfer.ParamEarningsLabelsProvider
import com.evnetia.oynakazan.domain.transfer.ParamTransferUseCase
import com.evnetia.oynakazan.presentation.model.UIResultState
import com.evnetia.oynakazan.presentation.model.UIResultStateMapper
import com.evnetia.oynakazan.presentation.util.ErrorMapper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy

internal class EarningsViewModel(
    private val uiResultStateMapper: UIResultStateMapper,
    private val transferToBank: BankTransferUseCase,
    private val transferToParam: ParamTransferUseCase,
    private val requestLastBankInfo: BankEarningsLabelsProvider,
    private val requestLastParamInfo: ParamEarningsLabelsProvider,
    private val logger: AnalyticsTracker
) : ViewModel(), ErrorMapper {

    /**
     * Created on first access. onCleared reads it too, so clearing a ViewModel that never
     * transferred creates an empty container and then disposes it.
     */
    private val compositeDisposable: CompositeDisposable by lazy {
        CompositeDisposable()
    }

    /**
     * Only this class writes bank states; observers get the read-only LiveData below.
     */
    private val bankTransferStateData = MutableLiveData<UIResultState<String>>()
    val bankTransferState: LiveData<UIResultState<String>> = bankTransferStateData

    private val paramTransferStateData = MutableLiveData<UIResultState<String>>()
    val paramTransferState: LiveData<UIResultState<String>> = paramTransferStateData

    /**
     * Each call adds a new subscription and does not cancel earlier ones, so repeated calls run
     * transfers side by side and their states interleave in the same LiveData.
     */
    fun transferEarningsToBank(request: BankTransferModel, amount: Long) {

        // Mapping comes before observeOn, so it runs on whatever thread the use case emits on.
        // Only the LiveData write moves to the main thread, where setting value is required.
        val transferStates = transferToBank.transferToBank(request = request, amount = amount)
            .map { state -> uiResultStateMapper.mapFromResponseState(state) }
            .observeOn(AndroidSchedulers.mainThread())

        val onStateChanged: (UIResultState<String>) -> Unit = { state ->

            bankTransferStateData.value = state
        }
        // On a terminal error, this logs the failure with a caller tag naming this method and then
        // publishes an Error state, so the UI sees the failure as ordinary state.
        val onTransferError: (Throwable) -> Unit = { throwable ->
            val bundle = Bundle().apply {
                putString("exception", formatThrowable(throwable))
                putString("caller", "EarningsViewModel->transferEarningsToBank")
            }
            logger.trackStatefulEvent(
                name = "view_model",
                params = bundle,
                state = ResultState.Cancelled
            )
            bankTransferStateData.value = UIResultState.Error(throwable.translateError())
        }

        // onComplete is not handled, so the last emitted state stays in the LiveData after the
        // stream ends. The disposable is kept only so onCleared can cancel the stream.
        transferStates.subscribeBy(onError = onTransferError, onNext = onStateChanged).addTo(compositeDisposable)
    }

    /**
     * Arguments are forwarded to the use case as given, and the result follows the same map,
     * thread and LiveData path as the bank transfer.
     */
    fun transferEarningsToParam(
        countryCode: String,
        phone: String,
        clientName: String?,
        amount: Long
    ) {
        // clientName may be null and is passed on unchanged as identifier.
        val transferStates = transferToParam.transferToParam(
            countryCode = countryCode,
            phone = phone,
            identifier = clientName,
            amount = amount
        ).map { state -> uiResultStateMapper.mapFromResponseState(state) }.observeOn(AndroidSchedulers.mainThread())

        val onStateChanged: (UIResultState<String>) -> Unit = { state ->

            paramTransferStateData.value = state
        }

        // Mirrors the bank error path; only the caller tag and the target LiveData differ.
        val onTransferError: (Throwable) -> Unit = { throwable ->
            val bundle = Bundle().apply {
                putString("exception", formatThrowable(throwable))
                putString("caller", "EarningsViewModel->transferEarningsToParam")
            }
            logger.trackStatefulEvent(
                name = "view_model",
                params = bundle,
                state = ResultState.Cancelled
            )
            paramTransferStateData.value = UIResultState.Error(throwable.translateError())
        }
        transferStates.subscribeBy(onError = onTransferError, onNext = onStateChanged).addTo(compositeDisposable)
    }

    /**
     * Delegates to the provider synchronously on the caller's thread, unlike the stream-based
     * transfers.
     */
    fun bankEarningsLabels(): Pair<String, String> {
        return requestLastBankInfo.getBankEarningsLabels()
    }

    fun paramEarningsLabels(): Pair<String, String> {
        return requestLastParamInfo.getParamEarningsLabels()
    }

    override fun onCleared() {
        super.onCleared()
        // Disposing cancels any transfer still running, so no callback writes LiveData after
        // clearing; the check skips a second dispose.
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
    }
}
