/*
 * Drives the edit-profile screen. Each public action subscribes to a use-case stream, moves it to
 * the Android main thread, and converts each emission to a UIResultState through the mapper. The
 * result is published on one LiveData per action. On a stream error, the code logs the exception
 * text and a caller tag to the analytics tracker, and every action except the local-profile load
 * also publishes an Error state built from the translated throwable. The userName field is the
 * only plain state the actions share. All subscriptions go into one CompositeDisposable, which is
 * disposed when the ViewModel is cleared.
 */
package com.evnetia.oynakazan.presentation.ui.editprofile

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.model.profile.ProfileModel
import com.evnetia.oynakazan.domain.model.profile.SetReferralModel
import com.evnetia.oynakazan.domain.model.profile.UpdateUsernameModel
import com.evnetia.oynakazan.domain.profile.CurrentProfileUseCase
import com.evnetia.oynakazan.domain.profile.ProfileStatusChecker
import com.evnetia.oynakazan.domain.profile.ProfileUseCase
import com.evnetia.oynakazan.domain.profile.SetReferralUseCase
import com.evnetia.oynakazan.domain.profile.UpdateUsernameUseCase
import com.evnetia.oynakazan.domain.profile.UploadProfileImageUseCase
import com.evnetia.oynakazan.presentation.model.UIResultState
import com.evnetia.oynakazan.presentation.model.UIResultStateMapper
import com.evnetia.oynakazan.presentation.util.ErrorMapper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import java.io.File

class ProfileViewModel(
    private val uiResultStateMapper: UIResultStateMapper,
    private val requestMyProfileLocal: CurrentProfileUseCase,
    private val updateUsername: UpdateUsernameUseCase,
    private val setReferralUser: SetReferralUseCase,
    private val getMyProfileLocal: ProfileUseCase,
    private val uploadProfileImage: UploadProfileImageUseCase,
    private val requestRegistrationCompleted: ProfileStatusChecker,
    private val logger: AnalyticsTracker
) : ViewModel(), ErrorMapper {

    /**
     * Created on first use. Collecting every subscription here lets onCleared cancel requests
     * still in flight, so no callback writes to LiveData after the ViewModel is cleared.
     */
    private val compositeDisposable: CompositeDisposable by lazy {
        CompositeDisposable()
    }

    /**
     * Starts empty and changes only after a Success from loadProfile or updateUsername; no error
     * path writes it.
     */
    var userName = ""

    /**
     * Each private MutableLiveData is exposed as a read-only LiveData, so only this ViewModel sets
     * values; a newly attached observer receives the latest value.
     */
    private val _profileState = MutableLiveData<UIResultState<ProfileModel>>()
    val profileState: LiveData<UIResultState<ProfileModel>> = _profileState
    /**
     * Receives data only from successful local loads, so unlike profileState it never holds
     * loading or error states.
     */
    private val _profileData = MutableLiveData<ProfileModel>()
    val profileData: LiveData<ProfileModel> = _profileData
    private val _usernameUpdateState = MutableLiveData<UIResultState<Boolean>>()
    val usernameUpdateState: LiveData<UIResultState<Boolean>> = _usernameUpdateState
    private val _referralState = MutableLiveData<UIResultState<Boolean>>()
    val referralState: LiveData<UIResultState<Boolean>> = _referralState
    private val _avatarUploadState = MutableLiveData<UIResultState<String>>()
    val avatarUploadState: LiveData<UIResultState<String>> = _avatarUploadState

    /**
     * Every mapped emission, success or not, is forwarded to profileState; a Success also copies
     * the username into userName first.
     */
    fun loadProfile() {
        requestMyProfileLocal.fetchCurrentProfile()
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                // This map sits after observeOn, so mapping runs on the main thread, which
                // LiveData.value assignment in the callbacks requires.
                uiResultStateMapper.mapFromResponseState(it)
            }
            .subscribeBy(
                onError = {
                    val params = Bundle()
                    params.putString("exception", formatThrowable(it))
                    params.putString("caller", "ProfileViewModel->requestMyProfile")
                    logger.trackStatefulEvent("view_model", params, ResultState.Cancelled)
                    _profileState.value = UIResultState.Error(it.translateError())
                },
                onNext = {
                    if (it is UIResultState.Success) {
                        userName = it.data.userName
                    }
                    _profileState.value = it
                }
            ).addTo(compositeDisposable)
    }

    /**
     * Unlike loadProfile, failures here are only logged: no Error state is published, non-Success
     * states are dropped, and profileData keeps its previous value.
     */
    fun loadLocalProfile() {
        getMyProfileLocal.fetchProfile()
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                uiResultStateMapper.mapFromResponseState(it)
            }
            .subscribeBy(
                onError = {
                    val params = Bundle()
                    params.putString("exception", formatThrowable(it))
                    params.putString("caller", "ProfileViewModel->getMyProfile")
                    logger.trackStatefulEvent("view_model", params, ResultState.Cancelled)
                },
                onNext = { state ->
                    if (state is UIResultState.Success) {
                        // Only a Success reaches observers of profileData.
                        _profileData.value = state.data
                    }
                }
            ).addTo(compositeDisposable)
    }

    /**
     * Passes the name wrapped in UpdateUsernameModel along with the separate tag to the use case,
     * then subscribes to the returned stream inside apply.
     */
    fun updateUsername(username: String, usernameTag: String) {
        updateUsername.updateUsername(UpdateUsernameModel(username), usernameTag).apply {

            observeOn(AndroidSchedulers.mainThread())
                .map {
                    uiResultStateMapper.mapFromResponseState(it)
                }
                .subscribeBy(
                    onError = {
                        val params = Bundle()
                        params.putString("exception", formatThrowable(it))
                        params.putString("caller", "ProfileViewModel->updateUsername")
                        logger.trackStatefulEvent("view_model", params, ResultState.Cancelled)
                        _usernameUpdateState.value = UIResultState.Error(it.translateError())

                    },
                    onNext = { state ->
                        if (state is UIResultState.Success) {
                            // Stores the argument rather than anything from the response. For
                            // example, updateUsername("newName", tag) followed by a Success leaves
                            // userName equal to "newName".
                            userName = username
                        }
                        _usernameUpdateState.value = state
                    }
                ).addTo(compositeDisposable)
        }
    }

    /**
     * Every mapped state, success or not, goes straight to referralState; this method changes no
     * other field.
     */
    fun setReferralUser(referralUser: String, referralUserTag: String) {
        setReferralUser.setReferral(SetReferralModel(referralUser), referralUserTag).apply {

            observeOn(AndroidSchedulers.mainThread())
                .map {
                    uiResultStateMapper.mapFromResponseState(it)
                }
                .subscribeBy(
                    onError = {
                        val params = Bundle()
                        params.putString("exception", formatThrowable(it))
                        params.putString("caller", "ProfileViewModel->setReferralUser")
                        logger.trackStatefulEvent("view_model", params, ResultState.Cancelled)
                        _referralState.value = UIResultState.Error(it.translateError())

                    },
                    onNext = {
                        _referralState.value = it
                    }
                ).addTo(compositeDisposable)
        }
    }

    /**
     * Each mapped upload state is published on avatarUploadState; a stream error publishes an
     * Error and logs the caller tag for uploadAvatar.
     */
    fun uploadAvatar(file: File) {
        uploadProfileImage.uploadProfileImage(file).apply {
            observeOn(AndroidSchedulers.mainThread())
                .map {
                    uiResultStateMapper.mapFromResponseState(it)
                }
                .subscribeBy(
                    onError = {
                        val params = Bundle()
                        params.putString("exception", formatThrowable(it))
                        params.putString("caller", "ProfileViewModel->uploadAvatar")
                        logger.trackStatefulEvent("view_model", params, ResultState.Cancelled)
                        _avatarUploadState.value = UIResultState.Error(it.translateError())
                    },
                    onNext = {
                        _avatarUploadState.value = it
                    }
                ).addTo(compositeDisposable)
        }
    }

    /**
     * A synchronous call delegated to the status checker's hasProfile; nothing is subscribed to or
     * cached here.
     */
    fun isRegistrationCompleted(): Boolean {
        return requestRegistrationCompleted.hasProfile()
    }

    override fun onCleared() {
        super.onCleared()
        // Once the composite is disposed, any later addTo disposes the new subscription at once,
        // so actions called after clearing are cancelled immediately.
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
    }
}
