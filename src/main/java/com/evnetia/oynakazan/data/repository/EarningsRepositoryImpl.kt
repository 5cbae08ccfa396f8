/*
 * Sends cash-out requests by IBAN or by phone and keeps the entered payout details in shared
 * preferences so they can be prefilled later. Each request method tracks a cashout_request event
 * at call time. It then builds an RxJava stream that saves the details on subscription, calls the
 * API on the io scheduler, maps the reply to its message, logs every notification, turns failures
 * into an Error state and starts with Loading. The four getters read back what those subscriptions
 * saved.
 */
package com.evnetia.oynakazan.data.repository

import android.content.SharedPreferences
import android.os.Bundle
import com.google.gson.Gson
import com.evnetia.oynakazan.data.datasource.ably.CashoutApi
import com.evnetia.oynakazan.data.mapHttpError
import com.evnetia.oynakazan.data.mapUnauthorized
import com.evnetia.oynakazan.data.rx.ElapsedTimer
import com.evnetia.oynakazan.data.rx.ApiLogHelper
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.distinctResponseUntilChanged
import com.evnetia.oynakazan.domain.model.earnings.BankTransferModel
import com.evnetia.oynakazan.domain.model.earnings.ParamTransferModel
import com.evnetia.oynakazan.domain.repository.EarningsRepository
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class EarningsRepositoryImpl(
    private val earningsApiService: CashoutApi,
    private val gson: Gson,
    private val sharedPreferences: SharedPreferences,
    private val logger: AnalyticsTracker
) : EarningsRepository {

    override fun executeTransfer(
        authorization: String,
        request: BankTransferModel,
        cashoutValue: Long
    ): Observable<ResponseState<String>> {
        // The event is tracked when the method is called, so it is sent even if the returned
        // stream is never subscribed or the request fails.
        logger.trackEvent("cashout_request", Bundle().apply {
            putString("method", "iban")
            putLong("value", cashoutValue)
        })
        val timer = ElapsedTimer()
        val response: Observable<ResponseState<String>> = earningsApiService
            .cashoutByIban(authorization, request)
            // Remembers the bank details on subscription so they can be prefilled later.
            .doOnSubscribe(Consumer<Disposable> {
                // doOnSubscribe sits above subscribeOn, so this synchronous commit runs on the io
                // thread. The details are stored before the server replies, so a failed transfer
                // still saves them.
                sharedPreferences.edit().apply {
                    putString("bibn", request.iban)
                    putString("bfnm", request.fullName)
                }.commit()
            })
            .subscribeOn(Schedulers.io())
            .map<ResponseState<String>>(BankTransferMapper)
            .doOnEach { result ->
                ApiLogHelper.logApiRequest(result, logger, timer, "cashout_iban")
            }
            .onErrorReturn { ResponseState.Error<String>(it.mapUnauthorized().mapHttpError(gson)) }
            .startWith(ResponseState.Loading())
        return response.distinctResponseUntilChanged()
    }

    override fun requestWithdrawal(
        authorization: String,
        countryCode: String,
        phone: String,
        name: String?,
        cashoutValue: Long
    ): Observable<ResponseState<String>> {
        logger.trackEvent("cashout_request", Bundle().apply {
            putString("method", "param")
            putLong("value", cashoutValue)
        })
        val timer = ElapsedTimer()
        val response: Observable<ResponseState<String>> = earningsApiService
            .cashoutByParam(authorization, ParamTransferModel(countryCode + phone, name))
            // Remembers the phone details on subscription so they can be prefilled later.
            .doOnSubscribe(Consumer<Disposable> {
                sharedPreferences.edit().apply {
                    putString("pcc", countryCode)
                    putString("pphn", phone)
                }.commit()
            })
            .subscribeOn(Schedulers.io())
            .map<ResponseState<String>>(ParamTransferMapper)
            .doOnEach { result ->
                ApiLogHelper.logApiRequest(result, logger, timer, "cashout_param")
            }
            .onErrorReturn { ResponseState.Error<String>(it.mapUnauthorized().mapHttpError(gson)) }
            .startWith(ResponseState.Loading())
        return response.distinctResponseUntilChanged()
    }

    /**
     * Returns the IBAN saved by the last subscribed executeTransfer call, or an empty string if
     * none was saved.
     */
    override fun getIban(): String =
        sharedPreferences.getString("bibn", "").orEmpty()

    override fun getFullName(): String =
        sharedPreferences.getString("bfnm", "").orEmpty()

    override fun getCountryCode(): String =
        sharedPreferences.getString("pcc", "").orEmpty()

    /**
     * Returns the phone without its country code, as saved by requestWithdrawal. Join it with
     * getCountryCode to rebuild the number that was sent.
     */
    override fun getPhone(): String =
        sharedPreferences.getString("pphn", "").orEmpty()

}
