/*
 * Runs the entrance flow's remote actions (requesting an SMS code, confirming it, completing
 * registration and checking sign-in) and exposes each outcome as LiveData of UIResultState. Each
 * public action subscribes to a reactive stream from a use case, maps responses through
 * uiResultStateMapper (except the sign-in check, which is wrapped directly), switches to the main
 * thread and writes into a private MutableLiveData mirrored by a read-only LiveData. Failures are
 * sent to the analytics tracker and then posted as UIResultState.Error carrying the result of
 * translateError. All subscriptions collect in one CompositeDisposable that is disposed in
 * onCleared. Getter properties re-read stored values from the use cases on every access, so
 * confirmSms uses the pre-token and challenge id current at the moment it is called.
 */
package com.evnetia.oynakazan.presentation.ui.enterance.activity

import android.app.Application
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.evnetia.oynakazan.data.environment.EnvironmentConfig
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.model.auth.SayHiModel
import com.evnetia.oynakazan.domain.model.auth.SmsVerificationCallbackModel
import com.evnetia.oynakazan.domain.model.auth.SmsVerificationDemandResponseModel
import com.evnetia.oynakazan.domain.model.profile.CompleteRegistrationModel
import com.evnetia.oynakazan.domain.auth.GetAccessTokenUseCase
import com.evnetia.oynakazan.domain.auth.GetEmailUseCase
import com.evnetia.oynakazan.domain.auth.GetPhoneNumberUseCase
import com.evnetia.oynakazan.domain.auth.GetUserIdUseCase
import com.evnetia.oynakazan.domain.auth.GetUserNameUseCase
import com.evnetia.oynakazan.domain.auth.IsSignedInUseCase
import com.evnetia.oynakazan.domain.auth.SmsVerificationCallbackUseCase
import com.evnetia.oynakazan.domain.auth.SmsVerificationDemandUseCase
import com.evnetia.oynakazan.domain.profile.CompleteRegistrationUseCase
import com.evnetia.oynakazan.presentation.OynaKazanApplication
import com.evnetia.oynakazan.presentation.base.ScopedViewModel
import com.evnetia.oynakazan.presentation.model.UIResultState
import com.evnetia.oynakazan.presentation.model.UIResultStateMapper
import com.evnetia.oynakazan.presentation.util.ErrorMapper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy

/**
 * Koin supplies each argument by type, so every parameter type needs exactly one matching
 * definition in the container.
 */
class EntranceViewModel(
    application: Application,
    private val demandSmsVerification: SmsVerificationDemandUseCase,
    private val verifySmsCode: SmsVerificationCallbackUseCase,
    private val requestPreToken: GetUserIdUseCase,
    private val requestLastUsedCountryCode: GetPhoneNumberUseCase,
    private val requestLastUsedPhone: GetEmailUseCase,
    private val requestLastUsedInviteCode: GetUserNameUseCase,
    private val requestLastChallengeId: GetAccessTokenUseCase,
    private val completeRegistration: CompleteRegistrationUseCase,
    private val requestIsLoggedIn: IsSignedInUseCase,
    private val uiResultStateMapper: UIResultStateMapper,
    private val logger: AnalyticsTracker,
) : ScopedViewModel(application), ErrorMapper {

    /**
     * Created lazily on first use; every subscription below is added here so onCleared can cancel
     * pending requests and stop further LiveData writes.
     */
    private val compositeDisposable by lazy { CompositeDisposable() }

    private val demandSmsMutableResult =
        MutableLiveData<UIResultState<SmsVerificationDemandResponseModel>>()

    val demandSmsResult: LiveData<UIResultState<SmsVerificationDemandResponseModel>> =
        demandSmsMutableResult

    /**
     * Public and mutable; set only on a Success result, and before demandSmsResult changes, so an
     * observer of the demand result already sees the new expiry.
     */
    val expiresAt = MutableLiveData<Long>()
    private val confirmSmsMutableResult = MutableLiveData<UIResultState<Boolean>>()
    val confirmSmsResult: LiveData<UIResultState<Boolean>> = confirmSmsMutableResult

    private val registrationMutableResult = MutableLiveData<UIResultState<Boolean>>()
    val registrationResult: LiveData<UIResultState<Boolean>> = registrationMutableResult

    private val loggedInMutableResult = MutableLiveData<UIResultState<Boolean>>()
    val loggedInResult: LiveData<UIResultState<Boolean>> = loggedInMutableResult

    /**
     * Computed on each read and never cached.
     */
    private val preToken: String
        get() = requestPreToken.getPreToken()

    /**
     * The !! makes a null challenge id throw NullPointerException synchronously inside confirmSms,
     * before any request starts or any error reaches confirmSmsResult.
     */
    private val lastChallengeId: String
        get() = requestLastChallengeId.getLastChallengeId()!!

    val lastUsedCountryCode: String
        get() = requestLastUsedCountryCode.getLastUsedCountryCode()

    /**
     * Throws NullPointerException on read when the use case returns null.
     */
    val lastUsedPhone: String
        get() = requestLastUsedPhone.getLastUsedPhone()!!

    val lastUsedInviteCode: String
        get() = requestLastUsedInviteCode.getLastUsedInviteCode()

    /**
     * Each call opens a new subscription; earlier ones stay live in compositeDisposable, so
     * overlapping calls all write to demandSmsResult in arrival order.
     */
    fun requestSmsVerification(
        countryCode: String,
        phone: String,
        tagPhone: String,
        inviteCode: String,
    ) {

        // createSayHiModel runs here on the caller's thread, package manager lookup included;
        // observeOn then moves every emission to the main thread, which LiveData.setValue
        // requires.
        demandSmsVerification.requestSmsVerification(
            createSayHiModel(),
            countryCode,
            phone,
            tagPhone,
            inviteCode
        ).map { uiResultStateMapper.mapFromResponseState(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    logger.trackStatefulEvent(
                        name = "view_model",
                        params = Bundle().apply {
                            // onError ends this subscription; the failure is logged with state
                            // Cancelled, then posted as an Error so the screen can react.
                            putString(
                                "exception",
                                formatThrowable(it)
                            )
                            // The caller tag tells apart which action failed, since all share the
                            // "view_model" event name.
                            putString("caller", "EntranceViewModel->demandSmsVerification")
                        },
                        state = ResultState.Cancelled
                    )
                    demandSmsMutableResult.value = UIResultState.Error(it.translateError())
                },
                onNext = {
                    if (it is UIResultState.Success) expiresAt.value = it.data.expiresAt
                    demandSmsMutableResult.value = it
                }
            ).addTo(compositeDisposable)
    }

    /**
     * Pairs the user-entered code with the stored challenge id and pre-token; each mapped response
     * lands in confirmSmsResult.
     */
    fun confirmSms(smsCode: String, tagSmsCode: String) {
        // preToken and lastChallengeId are read at this point, before any subscription exists.
        verifySmsCode.verifySmsCode(
            preToken,
            SmsVerificationCallbackModel(lastChallengeId, smsCode),
            tagSmsCode
        ).map { uiResultStateMapper.mapFromResponseState(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    logger.trackStatefulEvent(
                        name = "view_model",
                        params = Bundle().apply {
                            putString(
                                "exception",
                                formatThrowable(it)
                            )
                            putString("caller", "EntranceViewModel->confirmSms")
                        },
                        state = ResultState.Cancelled
                    )
                    confirmSmsMutableResult.value = UIResultState.Error(it.translateError())
                },
                onNext = {
                    confirmSmsMutableResult.value = it
                }
            ).addTo(compositeDisposable)
    }


    /**
     * realName may be null and is passed into the model unchanged.
     */
    fun completeRegistration(
        username: String,
        realName: String?,
        usernameTag: String,
    ) {
        // Each response state emitted by register is mapped and posted to registrationResult.
        completeRegistration.register(CompleteRegistrationModel(username, realName), usernameTag)
            .map { uiResultStateMapper.mapFromResponseState(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    logger.trackStatefulEvent(
                        name = "view_model",
                        params = Bundle().apply {
                            putString(
                                "exception",
                                formatThrowable(it)
                            )
                            putString("caller", "EntranceViewModel->completeRegistration")
                        },
                        state = ResultState.Cancelled
                    )
                    registrationMutableResult.value = UIResultState.Error(it.translateError())
                },
                onNext = {
                    registrationMutableResult.value = it
                }
            ).addTo(compositeDisposable)
    }

    /**
     * Unlike the other actions, only one value arrives (onSuccess) and it is wrapped directly in
     * Success without uiResultStateMapper.
     */
    fun checkIsLoggedIn() {
        requestIsLoggedIn.isSignedIn().observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    logger.trackStatefulEvent(
                        name = "view_model",
                        params = Bundle().apply {
                            putString(
                                "exception",
                                formatThrowable(it)
                            )
                            putString("caller", "EntranceViewModel->checkIsLoggedIn")
                        },
                        state = ResultState.Cancelled
                    )
                    loggedInMutableResult.value = UIResultState.Error(it.translateError())
                },
                onSuccess = {
                    loggedInMutableResult.value = UIResultState.Success(it)
                }
            ).addTo(compositeDisposable)
    }

    /**
     * Builds the descriptor sent with the SMS request; platformVer is the SDK level as text and
     * tenantGroupId carries the configured base URL.
     */
    private fun createSayHiModel(): SayHiModel = SayHiModel(
        deviceId = "deviceId",
        platform = "Android",
        platformVer = Build.VERSION.SDK_INT.toString(),
        appVer = 48.toString(),
        tenantGroupId = EnvironmentConfig.getBaseUrl(),
        localization = "TR-tr",
        // install time in seconds, falling back to the current time
        appInstalledAt = (try {
            // Example: a firstInstallTime of 1234567 ms becomes 1234 after integer division by
            // 1000, sent as "1234".
            val packageInfo = (getApplication<OynaKazanApplication>()).applicationContext
                .packageManager
                .getPackageInfo(getApplication<OynaKazanApplication>().applicationContext.packageName, 0)
            packageInfo.firstInstallTime
        } catch (throwable: Exception) {
            // Logged as Failed rather than Cancelled, because the request still goes ahead using
            // the fallback time.
            logger.trackStatefulEvent(
                name = "view_model",
                params = Bundle().apply {
                    putString(
                        "exception",
                        formatThrowable(throwable)
                    )
                    putString("caller", "EntranceViewModel->createSayHiModel")
                },
                state = ResultState.Failed
            )
            // Milliseconds, like firstInstallTime, so the shared division by 1000 applies to both
            // branches.
            System.currentTimeMillis()
        } / 1000).toString()
    )

    override fun onCleared() {
        super.onCleared()
        // Disposing cancels every pending subscription; a disposed CompositeDisposable also
        // disposes anything added to it later, so actions called afterwards never update LiveData.
        // Reading the lazy property here creates it if no action ran.
        if (compositeDisposable.isDisposed.not()) compositeDisposable.dispose()
    }

}
