/*
 * Nests profile, global settings and next contest data inside one holder. All money values are
 * kept as strings, with a currency field beside them. Only serverTimeOffset can change after
 * construction.
 */
package com.evnetia.oynakazan.domain.model.home

import com.evnetia.oynakazan.domain.model.profile.ProfileModel

class HomeDataModel(
    val profile: HomeProfileModel,
    val globals: HomeGlobals,
    val nextContest: NextContestModel
) {
    /**
     * userName, avatar and profileId are plain constructor parameters handed to ProfileModel, not
     * properties declared here.
     */
    class HomeProfileModel(
        userName: String,
        avatar: String,
        profileId: String,
        val order: String,
        val remainingExtraHealth: Int,
        val totalEarning: String,
        val currency: String,
        val pendingPayment: String,
        val wildCards: ProfileWildcards,
        val referralUser: String?
    ) : ProfileModel(userName, avatar, profileId) {
        /**
         * Each of the three wildcard kinds has a Long value.
         */
        class ProfileWildcards(
            val extraHealth: Long,
            val multipleChoice: Long,
            val choiceElimination: Long
        )
    }

    /**
     * serverTimeOffset is a var whose backing field is JVM transient, so serializers honoring that
     * modifier skip it and it can be assigned later.
     */
    class HomeGlobals(
        val avatarPrefixes: AvatarPrefixes,
        val minValueToCashOut: String,
        @Transient var serverTimeOffset: Long?
    )

    /**
     * canJoinAfter and time are Long values, while totalPrize stays a string.
     */
    class NextContestModel(
        val canJoinAfter: Long,
        val contestId: String,
        val time: Long,
        val totalPrize: String,
        val currency: String
    )
}
