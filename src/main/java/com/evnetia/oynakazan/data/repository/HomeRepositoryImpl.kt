/*
 * Loads the home screen data for a user and stores parts of it on the device. fetchHomeData calls
 * HomeApi.getHome, retries through RetryPolicy with ErrorFilter, and stamps the server time offset
 * into the response. On success it saves the profile to Room and the last contest id and avatar
 * prefixes to sharedPreferences. It also prunes old contest entries and sends profile details to
 * analytics and OneSignal. The stream starts with Loading, ends with Success or Error instead of
 * failing, and never emits the same state twice in a row.
 */
package com.evnetia.oynakazan.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import com.google.gson.Gson
import com.evnetia.oynakazan.data.mapHttpError
import com.evnetia.oynakazan.data.mapUnauthorized
import com.evnetia.oynakazan.data.datasource.ably.HomeApi
import com.evnetia.oynakazan.data.entity.ProfileEntity
import com.evnetia.oynakazan.data.entity.ProfileEntityDao
import com.evnetia.oynakazan.data.rx.ApiLogHelper
import com.evnetia.oynakazan.data.rx.ElapsedTimer
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.MessageErrorException
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.distinctResponseUntilChanged
import com.evnetia.oynakazan.domain.model.home.AvatarPrefixes
import com.evnetia.oynakazan.domain.model.home.HomeDataResponseModel
import com.evnetia.oynakazan.domain.model.home.HomeRequestModel
import com.evnetia.oynakazan.domain.repository.HomeRepository
import com.evnetia.oynakazan.domain.home.CountdownCalculator
import com.evnetia.oynakazan.presentation.util.clearPrefs
import com.evnetia.oynakazan.presentation.util.RetryPolicy
import com.onesignal.OneSignal
import io.reactivex.Observable
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class HomeRepositoryImpl(
    private val homeApiService: HomeApi,
    private val profileEntityDao: ProfileEntityDao,
    private val sharedPreferences: SharedPreferences,
    private val contestInfoSharedPreferences: SharedPreferences,
    private val gson: Gson,
    private val logger: AnalyticsTracker,
    private val appContext: Context,
    private val calculateServerTimeOffset: CountdownCalculator
) : HomeRepository {

    /**
     * Retry predicate: it is false only when the error, after mapUnauthorized, is a
     * MessageErrorException, so RetryPolicy is given false for those errors and true for all
     * others.
     */
    private object ErrorFilter : Predicate<Throwable> {
        override fun test(t: Throwable): Boolean {
            return t.mapUnauthorized() !is MessageErrorException
        }
    }

    /**
     * Orders preference keys by their stored timestamps, oldest first, instead of alphabetically.
     */
    private class TimestampComparator(
        private val timestamps: Map<String, Long>
    ) : Comparator<String> {

        override fun compare(a: String, b: String): Int {
            // The non-null assertion holds because the comparator is built from the same map whose
            // keys it sorts; any other key would throw.
            val aTime = timestamps[a]!!
            val bTime = timestamps[b]!!
            if (aTime < bTime) return -1
            return if (aTime == bTime) 0 else 1
        }
    }

    override fun fetchHomeData(authorization: String, platform: String, appVer: String): Observable<ResponseState<HomeDataResponseModel>> {
        val timer = ElapsedTimer()
        // RetryPolicy is given 3 retries, a 2-second interval and ErrorFilter. Everything below it
        // runs on the io scheduler.
        return homeApiService.getHome(authorization, HomeRequestModel(platform, appVer))
            .retryWhen(RetryPolicy(maxRetries = 3, retryInterval = 2, unit = TimeUnit.SECONDS, predicate = ErrorFilter))
            .observeOn(Schedulers.io())
            .map<ResponseState<HomeDataResponseModel>> {
                // The timer is created when fetchHomeData is called, before subscription, and its
                // startAt is combined with the server's reported time to get the offset.
                val timeOffset = calculateServerTimeOffset.remainingMillis(timer.startAt, it.serverTime)
                logger.trackStateChange("server_offset", "$timeOffset", ResultState.Empty)
                // The offset is written into the response's globals, so later readers of the
                // Success data see it.
                it.homeData.globals.serverTimeOffset = timeOffset
                ResponseState.Success(it)
            }
            .doOnNext {
                if (it is ResponseState.Success) {
                    profileEntityDao.save(
                        ProfileEntity(
                            profileId = it.data.homeData.profile.profileId,
                            username = it.data.homeData.profile.userName,
                            avatar = it.data.homeData.profile.avatar
                        )
                    )
                    // last_contest_id and avatar_prefixes go into one editor, so last_contest_id
                    // is still committed if the Gson step fails and its failure is only logged.
                    val editor = sharedPreferences.edit()
                    editor.putString("last_contest_id", it.data.homeData.nextContest.contestId)
                    try {
                        val json = gson.toJson(it.data.homeData.globals.avatarPrefixes, AvatarPrefixes::class.java)
                        editor.putString("avatar_prefixes", json)
                    } catch (e: Exception) {
                        val params = Bundle().apply {
                            putString("exception", formatThrowable(e))
                            putString("caller", "fetchHome")
                            putString("data", it.data.homeData.globals.avatarPrefixes.toString())
                        }
                        logger.trackStatefulEvent("api", params, ResultState.Failed)
                    }
                    editor.commit()

                    // Contest pruning runs after each successful fetch. With three or more
                    // timestamped entries the two oldest are removed. On a read error every entry
                    // is removed.
                    val oldContests = getOldContestPrefNames()
                    if (oldContests.isNotEmpty()) {
                        clearPrefs(appContext, oldContests)
                        // This is a separate editor on contestInfoSharedPreferences, which shadows
                        // the one above. The names are first passed to clearPrefs and then removed
                        // here as keys.
                        val editor = contestInfoSharedPreferences.edit()
                        oldContests.forEach {
                            editor.remove(it)
                        }
                        editor.commit()
                    }

                    // A missing invite code becomes an empty string. That is sent to
                    // trackUserAction but skips the inviteCode tag below.
                    val inviteCode = sharedPreferences.getString("last_used_invite_code", "") ?: ""
                    logger.trackUserAction(
                        it.data.homeData.profile.profileId,
                        it.data.homeData.profile.userName,
                        it.data.homeData.profile.referralUser ?: "",
                        inviteCode,
                        it.data.homeData.profile.totalEarning
                    )
                    OneSignal.setSubscription(true)
                    OneSignal.sendTag("profileId", it.data.homeData.profile.profileId);
                    OneSignal.sendTag("username", it.data.homeData.profile.userName);
                    OneSignal.setExternalUserId(it.data.homeData.profile.profileId)
                    if (inviteCode.isNotBlank()) {
                        OneSignal.sendTag("inviteCode", inviteCode)
                    }
                }
            }
            .doOnEach { notification ->
                ApiLogHelper.logApiRequest(
                    notification = notification,
                    logger = logger,
                    logDurationCalculator = timer,
                    apiName = "home"
                )
            }
            .onErrorReturn {
                // Errors turn into an Error state, so subscribers get a normal item and completion
                // rather than onError.
                ResponseState.Error(it.mapUnauthorized().mapHttpError(gson))
            }
            .startWith(ResponseState.Loading())
            .distinctResponseUntilChanged()
    }

    /**
     * Returns the JSON saved by fetchHomeData, or an empty string if no fetch has stored it yet.
     */
    override fun getAvatarPrefixes(): String {
        return sharedPreferences.getString("avatar_prefixes", "") ?: ""
    }

    /**
     * Retrieves the contest preference names that should be cleared.
     *
     * This function fetches all key-value pairs from `contestInfoSharedPreferences`,
     * sorts them based on their timestamps, and returns the first two keys
     * when more than two are stored.
     *
     * @return A list of preference names that should be removed.
     */
    private fun getOldContestPrefNames(): List<String> {
        // Retrieve all the key-value pairs from contestInfoSharedPreferences
        val all = contestInfoSharedPreferences.all
        // The unchecked cast does not check the values. A non-Long value only fails as a
        // ClassCastException when the comparator unboxes it, and it is caught below.
        try {

            // Return an empty list if no shared preferences exist
            if (all.isNullOrEmpty()) return emptyList()

            // Cast the map to <String, Long> where Long represents the timestamp
            @Suppress("UNCHECKED_CAST")
            val allMap = all as Map<String, Long>

            // Sort the map using TimestampComparator and convert it back to a map
            val sortedMap = allMap.toSortedMap(TimestampComparator(allMap))

            // Only return keys if there are more than two of them
            return if (sortedMap.size <= 2) {
                // Two or fewer entries are kept as they are. For example, with timestamps 30, 10,
                // 50, 20 and 40 the sorted order is 10, 20, 30, 40, 50, so the keys for 10 and 20
                // are returned.
                emptyList()
            } else {
                // Return the first two keys from the sorted map
                sortedMap.keys.toList().take(2)
            }

        } catch (e: Exception) {

            val params = Bundle().apply {
                putString("exception", formatThrowable(e))
                putString("caller", "getOldContestPrefNames")
            }
            logger.trackStatefulEvent("local_storage", params, ResultState.Failed)

            // On any failure every stored key is returned, so fetchHomeData clears all contest
            // entries.
            return all.keys.toList()
        }
    }
}
