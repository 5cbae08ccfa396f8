/*
 * Runs the sign-in flow against the auth API. A greeting call stores a pre-token. An SMS demand
 * records the phone details and challenge id. The SMS callback saves tokens, profile and the
 * registration flag locally. Each network method returns an Observable that starts with Loading,
 * then emits Success or an Error state instead of terminating, and passes through
 * distinctResponseUntilChanged. Shared preferences hold values between steps, and the getters read
 * them back. Auth state is derived from the token table, and initialize wipes the local data one
 * step after another.
 */
package com.evnetia.oynakazan.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.core.content.edit
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.evnetia.oynakazan.data.mapHttpError
import com.evnetia.oynakazan.data.mapUnauthorized
import com.evnetia.oynakazan.data.datasource.ably.AuthApi
import com.evnetia.oynakazan.data.entity.ProfileEntity
import com.evnetia.oynakazan.data.entity.ProfileEntityDao
import com.evnetia.oynakazan.data.entity.TokenEntity
import com.evnetia.oynakazan.data.entity.TokenEntityDao
import com.evnetia.oynakazan.data.rx.ApiLogHelper
import com.evnetia.oynakazan.data.rx.ElapsedTimer
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.distinctResponseUntilChanged
import com.evnetia.oynakazan.domain.model.auth.SayHiModel
import com.evnetia.oynakazan.domain.model.auth.SayHiResponseModel
import com.evnetia.oynakazan.domain.model.auth.SmsVerificationCallbackModel
import com.evnetia.oynakazan.domain.model.auth.SmsVerificationCallbackResponseModel
import com.evnetia.oynakazan.domain.model.auth.SmsVerificationDemandModel
import com.evnetia.oynakazan.domain.model.auth.SmsVerificationDemandResponseModel
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.presentation.util.clearAllPrefs
import com.onesignal.OneSignal
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable

/**
 * Network and disk work is moved onto the io scheduler with subscribeOn; callers pick the thread
 * they observe on.
 */
class AuthRepositoryImpl(
    private val authApiService: AuthApi,
    private val profileEntityDao: ProfileEntityDao,
    private val tokenEntityDao: TokenEntityDao,
    private val sharedPreferences: SharedPreferences,
    private val gson: Gson,
    private val appContext: Context,
    private val logger: AnalyticsTracker
) : AuthRepository {

    override fun sayHi(request: SayHiModel): Observable<ResponseState<SayHiResponseModel>> {
        val timer = ElapsedTimer()
        // The operator order matters. doOnNext sees the raw response before map wraps it. doOnEach
        // logs the Success or the error notification before onErrorReturn turns failures into an
        // Error item. startWith puts Loading in front, so a good call emits Loading, then Success.
        return authApiService.sayHi(request)
            .subscribeOn(Schedulers.io())
            .doOnNext {
                // commit = true writes synchronously on the io thread, so pre_token is stored
                // before Success reaches subscribers.
                sharedPreferences.edit(commit = true) { putString("pre_token", it.preToken.bearerToken) }
            }
            .map<ResponseState<SayHiResponseModel>>(SayHiSuccessMapper)
            .doOnEach { ApiLogHelper.logApiRequest(it, logger, timer, "say_hi") }
            .onErrorReturn { ResponseState.Error(it.mapHttpError(gson)) }
            .startWith(ResponseState.Loading())
            .distinctResponseUntilChanged()
    }

    override fun requestSmsVerification(
        authorization: String,
        request: SmsVerificationDemandModel,
        countryCode: String,
        phoneNumber: String,
        inviteCode: String
    ): Observable<ResponseState<SmsVerificationDemandResponseModel>> {
        val bundle = Bundle().apply {
            putString("country_code", countryCode)
        }
        // This event is tracked when the method is called, not on subscription, so it fires even
        // if the Observable is never subscribed.
        logger.trackEvent("sms_request", bundle)
        val timer = ElapsedTimer()
        // Errors here go through mapUnauthorized before mapHttpError, unlike sayHi, which uses
        // only mapHttpError.
        return authApiService.requestSmsVerification(authorization, request)
            .subscribeOn(Schedulers.io())
            .map<ResponseState<SmsVerificationDemandResponseModel>>(SmsDemandSuccessMapper)
            .doOnSubscribe {
                // Runs at subscription, before any response arrives, so the last used country,
                // phone and invite code are kept even when the request fails.
                sharedPreferences.edit(commit = true) {
                    putString("last_used_country_code", countryCode)
                    putString("last_used_phone", phoneNumber)
                    putString("last_used_invite_code", inviteCode)
                }
            }
            .doOnNext {
                // The type check smart-casts the item so the challenge id in data can be read and
                // stored.
                if (it is ResponseState.Success) {
                    sharedPreferences.edit(commit = true) {
                        putString(
                            "last_challenge_id",
                            it.data.challangeId
                        )
                    }
                }
            }
            .doOnEach { ApiLogHelper.logApiRequest(it, logger, timer, "sms_verif_demand") }
            .onErrorReturn { ResponseState.Error(it.mapUnauthorized().mapHttpError(gson)) }
            .startWith(ResponseState.Loading())
            .distinctResponseUntilChanged()
    }

    override fun verifySms(
        authorization: String,
        request: SmsVerificationCallbackModel
    ): Observable<ResponseState<Boolean>> {
        val timer = ElapsedTimer()
        // The three doOnNext steps run in order: tokens, then profile, then registration flag. If
        // one throws, later steps are skipped and the error becomes an Error state, but earlier
        // writes stay.
        return authApiService.submitSmsVerificationCallback(authorization, request)
            .subscribeOn(Schedulers.io())
            .doOnNext {
                tokenEntityDao.save(
                    TokenEntity(
                        accessToken = it.token.bearerToken,
                        refreshToken = it.token.refreshToken,
                        accessTokenExpiresAt = it.token.bearerTokenExpiresAt,
                        refreshTokenExpiresAt = it.token.refreshTokenExpiresAt
                    )
                )
            }
            .doOnNext {
                profileEntityDao.save(
                    ProfileEntity(
                        username = it.profile.userName,
                        avatar = it.profile.avatar,
                        profileId = it.profile.profileId
                    )
                )
            }
            .doOnNext {
                // commit() writes synchronously, like the commit = true form used elsewhere.
                sharedPreferences.edit().putBoolean("registration_complete", it.registrationCompleted).commit()
            }
            .map<ResponseState<Boolean>>(RegistrationSuccessMapper)
            .doOnEach { ApiLogHelper.logApiRequest(it, logger, timer, "sms_verif_callback") }
            .onErrorReturn { ResponseState.Error(it.mapUnauthorized().mapHttpError(gson)) }
            .startWith(ResponseState.Loading())
            .distinctResponseUntilChanged()
    }

    // Clears stored tokens and profile, push subscription, preferences and the image cache
    override fun initialize(): Completable {
        // andThen runs each step only after the previous one completes, and a failure stops the
        // rest. Because every step is a fromCallable, subscribeOn puts the whole chain, including
        // Glide's disk cache clearing, on the io scheduler.
        return Completable.fromCallable { tokenEntityDao.deleteAll() }
            .andThen(Completable.fromCallable { profileEntityDao.deleteAll() })
            .andThen(Completable.fromCallable(PushNotificationsDisabler))
            .andThen(Completable.fromCallable { clearAllPrefs(appContext) })
            .andThen(Completable.fromCallable { Glide.get(appContext).clearDiskCache() })
            .subscribeOn(Schedulers.io())
    }

    override fun observeAuthState(): Observable<Boolean> {
        // Maps the token list to non-empty. distinctUntilChanged drops repeats, so saving a second
        // token while one exists emits nothing new.
        return tokenEntityDao.getAllReactive()
            .subscribeOn(Schedulers.io())
            .map(HasTokensMapper)
            .distinctUntilChanged()
            .toObservable()
    }

    override fun observeVerified(): Single<Boolean> {
        // Any failure while reading login state yields false rather than an error.
        return Single.fromCallable { tokenEntityDao.isLoggedIn() }
            .subscribeOn(Schedulers.io())
            .onErrorReturnItem(false)
    }

    override fun observeToken(): Single<String> {
        // An empty table yields an empty string, and only the first row's access token is used.
        // There is no error fallback, so DAO failures reach the subscriber.
        return Single.fromCallable { tokenEntityDao.getAll() }
            .subscribeOn(Schedulers.io())
            .map(AccessTokenMapper)
    }

    override fun getPreToken(): String {
        // A missing key returns the empty default, and the elvis also covers a null from the
        // platform call.
        return sharedPreferences.getString("pre_token", "") ?: ""
    }

    override fun getLastUsedCountryCode(): String {
        return sharedPreferences.getString("last_used_country_code", "") ?: ""
    }

    override fun getLastUsedPhone(): String {
        return sharedPreferences.getString("last_used_phone", "") ?: ""
    }

    override fun getLastUsedInviteCode(): String {
        return sharedPreferences.getString("last_used_invite_code", "") ?: ""
    }

    override fun getLastChallengeId(): String {
        return sharedPreferences.getString("last_challenge_id", "") ?: ""
    }

    private object SmsDemandSuccessMapper : Function<SmsVerificationDemandResponseModel, ResponseState.Success<SmsVerificationDemandResponseModel>> {
        /**
         * Stateless singleton mappers are reused across calls, so no lambda is allocated per
         * request.
         */
        override fun apply(it: SmsVerificationDemandResponseModel) = ResponseState.Success(it)
    }

    private object SayHiSuccessMapper : Function<SayHiResponseModel, ResponseState.Success<SayHiResponseModel>> {
        override fun apply(it: SayHiResponseModel) = ResponseState.Success(it)
    }

    private object RegistrationSuccessMapper : Function<SmsVerificationCallbackResponseModel, ResponseState.Success<Boolean>> {
        /**
         * Success carries only the registrationCompleted flag; tokens and profile were already
         * saved by the doOnNext steps.
         */
        override fun apply(it: SmsVerificationCallbackResponseModel) = ResponseState.Success(it.registrationCompleted)
    }

    private object PushNotificationsDisabler : Callable<Unit> {
        /**
         * Turns off this device's OneSignal push subscription and returns Unit, so it fits
         * Completable.fromCallable.
         */
        override fun call() = OneSignal.setSubscription(false)
    }

    private object AccessTokenMapper : Function<List<TokenEntity>, String> {
        /**
         * With rows [a, b], this returns a's access token and ignores b.
         */
        override fun apply(it: List<TokenEntity>) = if (it.isEmpty()) "" else it[0].accessToken
    }

    private object HasTokensMapper : Function<List<TokenEntity>, Boolean> {
        /**
         * Returns true for any non-empty token list, whatever the expiry fields hold.
         */
        override fun apply(it: List<TokenEntity>) = it.isNotEmpty()
    }
}
