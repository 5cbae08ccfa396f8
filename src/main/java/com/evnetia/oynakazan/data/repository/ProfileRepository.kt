/*
 * Connects a remote profile API, a local profile table and one shared-preferences flag. Most
 * network methods run the call on the io scheduler and wrap the outcome in a ResponseState stream
 * that starts with Loading, maps success to Success and maps errors to Error, instead of letting
 * them reach the subscriber. Successful calls also update the stored profile, which the read
 * methods then return. Reads treat the table as a single profile and use the first row. Most
 * network calls pass an ElapsedTimer to ApiLogHelper for analytics.
 */
package com.evnetia.oynakazan.data.repository

import android.content.SharedPreferences
import android.os.Bundle

import com.google.gson.Gson
import com.evnetia.oynakazan.data.datasource.ably.ProfileApi
import com.evnetia.oynakazan.data.entity.ProfileEntity
import com.evnetia.oynakazan.data.entity.ProfileEntityDao
import com.evnetia.oynakazan.data.entity.mapToModel
import com.evnetia.oynakazan.data.mapHttpError
import com.evnetia.oynakazan.data.mapUnauthorized
import com.evnetia.oynakazan.data.rx.ApiLogHelper
import com.evnetia.oynakazan.data.rx.ElapsedTimer
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.MessageErrorException
import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.dispatchLoadingEmptyError
import com.evnetia.oynakazan.domain.model.distinctResponseUntilChanged
import com.evnetia.oynakazan.domain.model.home.HomeDataModel
import com.evnetia.oynakazan.domain.model.profile.CompleteRegistrationModel
import com.evnetia.oynakazan.domain.model.profile.ProfileModel
import com.evnetia.oynakazan.domain.model.profile.SetReferralModel
import com.evnetia.oynakazan.domain.model.profile.UpdateUsernameModel
import com.evnetia.oynakazan.domain.model.profile.VerifyPurchaseModel
import com.evnetia.oynakazan.presentation.util.RetryPolicy

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.RequestBody

class ProfileRepository(
    private val profileApiService: ProfileApi,
    private val profileEntityDao: ProfileEntityDao,
    private val sharedPreferences: SharedPreferences,
    private val gson: Gson,
    private val logger: AnalyticsTracker
) : com.evnetia.oynakazan.domain.repository.ProfileRepository {

    override fun isProfileComplete(): Boolean {
        // The default is true, so a device that never stored the flag counts as complete. Within
        // this class the flag is only written, as true, by completeRegistration.
        return sharedPreferences.getBoolean("registration_complete", true)
    }

    override fun completeRegistration(
        authorization: String,
        request: CompleteRegistrationModel
    ): Observable<ResponseState<Boolean>> {
        // Logged when the method is called, not on subscription, so the event is sent even if the
        // returned stream is never subscribed. A blank referral such as " " is reported as false.
        logger.trackEvent("complete_registration", Bundle().apply {
            putBoolean("referral_entered", !request.referalUser.isNullOrBlank())
        })
        // One timer per call, shared by the logging step of this stream only.
        val timer = ElapsedTimer()
        // The order matters: the profile row is saved, then the flag is committed synchronously,
        // then the item becomes Success. If the save throws, the flag stays unset and the error
        // becomes an Error state.
        val observable = profileApiService.completeRegistration(authorization, request)
            .subscribeOn(Schedulers.io())
            .doOnNext { response ->
                profileEntityDao.save(
                    ProfileEntity(
                        username = response.homeData.profile.userName,
                        avatar = response.homeData.profile.avatar,
                        profileId = response.homeData.profile.profileId
                    )
                )
            }
            .doOnNext { sharedPreferences.edit().putBoolean("registration_complete", true).commit() }
            .map { _ -> ResponseState.Success(true) as ResponseState<Boolean> }
            .doOnEach { notification -> ApiLogHelper.logApiRequest(notification, logger, timer, "complete_registration") }
            .onErrorReturn { t ->
                t.mapUnauthorized().mapHttpError(gson).let {
                    // The throwable is checked for an unauthorized response first, then parsed as
                    // an HTTP error body with gson.
                    ResponseState.Error(it)
                }
            }
            .startWith(ResponseState.Loading())
        // Applied after startWith, so the Loading item also goes through the duplicate filter.
        return observable.distinctResponseUntilChanged()
    }

    override fun updateUsername(
        authorization: String,
        request: UpdateUsernameModel
    ): Observable<ResponseState<Boolean>> {
        // Unlike the other network calls, this one has no ApiLogHelper step.
        return profileApiService.updateUsername(authorization, request)
            .subscribeOn(Schedulers.io())
            .map { _ -> ResponseState.Success(true) as ResponseState<Boolean> }
            .doOnNext { response ->
                if (response is ResponseState.Success) {
                    // Only the first stored row is updated. If the table is empty, nothing is
                    // saved here.
                    profileEntityDao.getAll().let {
                        if (it.isNotEmpty()) {
                            val homeProfileEntity = it[0]
                            // copy keeps the stored avatar and profileId and replaces only the
                            // username.
                            val entity = homeProfileEntity.copy(username = request.userName)
                            profileEntityDao.save(entity)
                        }
                    }
                } else {
                    profileEntityDao.save(ProfileEntity(username = request.userName, avatar = "", profileId = ""))
                }
            }
            .onErrorReturn { t ->
                t.mapUnauthorized().mapHttpError(gson).let {
                    ResponseState.Error(it)
                }
            }
            .startWith(ResponseState.Loading())
            .distinctResponseUntilChanged()
    }

    override fun setReferral(
        authorization: String,
        request: SetReferralModel
    ): Observable<ResponseState<Boolean>> {
        val timer = ElapsedTimer()
        // Sends no local write. The request is logged under "referral_user", before errors are
        // mapped, so the log still sees the original error.
        return profileApiService.setReferral(authorization, request)
            .subscribeOn(Schedulers.io())
            .map { _ -> ResponseState.Success(true) as ResponseState<Boolean> }
            .doOnEach { notification -> ApiLogHelper.logApiRequest(notification, logger, timer, "referral_user") }
            .onErrorReturn { t -> ResponseState.Error(t.mapUnauthorized().mapHttpError(gson)) }
            .startWith(ResponseState.Loading())
            .distinctResponseUntilChanged()
    }

    override fun uploadAvatar(authorization: String, file: File): Observable<ResponseState<String>> {
        val timer = ElapsedTimer()
        // Two steps: the first call returns an upload URL and the public avatar path, and the
        // second sends the file to that URL.
        return profileApiService.getAvatarUploadRequest(authorization)
            .subscribeOn(Schedulers.io())
            .flatMap { response ->
                val requestFile = RequestBody.create(MediaType.parse("image/jpg"), file)
                // The upload response is discarded. The stream emits avatarHttpPath from the first
                // response, so the caller gets the public path, not the upload URL.
                profileApiService.uploadImage(response.uploadURL, requestFile).subscribeOn(Schedulers.io()).map { _ ->
                    response.avatarHttpPath
                }
            }
            .map { avatar -> ResponseState.Success(avatar) as ResponseState<String> }
            .doOnNext { response ->
                if (response is ResponseState.Success) {
                    // A blank path still ends as Success, but leaves the stored avatar unchanged.
                    if (response.data.isNotBlank()) {
                        profileEntityDao.getAll().let {
                            if (it.isNotEmpty()) {
                                val homeProfileEntity = it[0]
                                // copy keeps the username and profileId of the first row.
                                val entity = homeProfileEntity.copy(avatar = response.data)
                                profileEntityDao.save(entity)
                            }
                        }
                    }
                }
            }
            .doOnEach { notification -> ApiLogHelper.logApiRequest(notification, logger, timer, "avatar_upload_total") }
            .onErrorReturn { t -> ResponseState.Error(t.mapUnauthorized().mapHttpError(gson)) }
            .startWith(ResponseState.Loading())
            .distinctResponseUntilChanged()
    }

    override fun verifyPurchase(
        authorization: String,
        model: VerifyPurchaseModel
    ): Observable<HomeDataModel.HomeProfileModel.ProfileWildcards> {
        val timer = ElapsedTimer()
        // Unlike the other calls, this returns the raw model. It emits no Loading, and any error
        // that is not retried, or is still failing after retries, reaches the subscriber's
        // onError. Position of subscribeOn below does not change where the subscription runs.
        return profileApiService.verifyPurchase(authorization, model)
            .retryWhen(RetryPolicy(2, 1, TimeUnit.SECONDS, Predicate<Throwable> { t ->
                t.mapUnauthorized() !is MessageErrorException  // retry unless the server returned a message error
            }))
            .doOnEach { notification -> ApiLogHelper.logApiRequest(notification, logger, timer, "purchase", checkBody = false) }
            .subscribeOn(Schedulers.io())
    }

    override fun fetchProfile(): Observable<ResponseState<ProfileModel>> {
        // Builds one state for each list the DAO's reactive query emits: an empty list gives
        // Empty, otherwise the first row gives Success.
        return profileEntityDao.getAllReactive()
            .subscribeOn(Schedulers.io())
            .map { profiles ->
                if (profiles.isEmpty()) {
                    // The explicit type argument gives both branches the same
                    // ResponseState<ProfileEntity> type.
                    ResponseState.Empty<ProfileEntity>()
                } else ResponseState.Success(profiles[0])
            }.toObservable()
            .startWith(ResponseState.Loading())
            .map { dataResponse ->
                when (dataResponse) {
                    is ResponseState.Success -> {
                        // Only Success carries data that needs converting from entity to domain
                        // model.
                        ResponseState.Success(dataResponse.data.mapToModel())
                    }
                    else -> {
                        // Loading, Empty and Error hold no entity, so they are only carried over
                        // into the ProfileModel type.
                        dataResponse.dispatchLoadingEmptyError()
                    }
                }
            }
            .distinctResponseUntilChanged()
    }

    override fun observeProfile(): Observable<ResponseState<ProfileModel>> {
        // A one-shot read: it gives Loading, then a single state, and then completes. It does not
        // follow later changes the way fetchProfile does.
        return Flowable.fromCallable(Callable<List<ProfileEntity>> { profileEntityDao.getAll() })
            .subscribeOn(Schedulers.io())
            .map { profiles ->
                if (profiles.isEmpty()) {
                    ResponseState.Empty<ProfileEntity>()
                } else ResponseState.Success(profiles[0])
            }.toObservable()
            .startWith(ResponseState.Loading())
            .map { dataResponse ->
                when (dataResponse) {
                    is ResponseState.Success -> {
                        ResponseState.Success(dataResponse.data.mapToModel())
                    }
                    else -> {
                        dataResponse.dispatchLoadingEmptyError()
                    }
                }
            }
            .distinctResponseUntilChanged()
    }

    /**
     * Completes empty when no profile is stored. There is no Loading or Error wrapping, so DAO
     * failures go to onError.
     */
    override fun observeProfileChanges(): Maybe<ProfileModel> {
        return Maybe
            .fromCallable(Callable<List<ProfileEntity>> { profileEntityDao.getAll() })
            .subscribeOn(Schedulers.io())
            .flatMap { profiles ->
                if (profiles.isEmpty()) Maybe.empty<ProfileEntity>() else Maybe.just(profiles[0])
            }
            .map { profile -> profile.mapToModel() }
    }
}
