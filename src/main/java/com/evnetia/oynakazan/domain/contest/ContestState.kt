/*
 * Keeps one contest session's data for the current profile: metadata, stages, channel names,
 * question values, a queue of Ably messages, avatar URL prefixes and the winner list, currency and
 * award. update replaces metadata, stages, channel names and question values in one call, while
 * updateQuestionValues swaps only the question map. Callers read the channel names after update
 * has run; before that they are empty strings. reset returns only the result fields to their
 * defaults.
 */
package com.evnetia.oynakazan.domain.contest

import com.evnetia.oynakazan.domain.model.ContestConnectionInfo
import com.evnetia.oynakazan.domain.model.ContestMetaData
import com.evnetia.oynakazan.domain.model.ContestQuestionItem
import com.evnetia.oynakazan.domain.model.ContestStageItem
import com.evnetia.oynakazan.domain.model.home.AvatarPrefixes
import com.evnetia.oynakazan.domain.model.profile.ProfileModel
import io.ably.lib.types.Message
import java.util.LinkedList
import java.util.Queue
import kotlin.jvm.Volatile

class ContestState(myProfile: ProfileModel, avatarPrefixes: AvatarPrefixes?) {
    val profile = myProfile
    private val profileKey = "${profile.userName}/${profile.profileId}"
    var metadata: ContestMetaData? = null
        private set

    /**
     * Volatile, so a write on one thread is visible to reads on other threads; none of the other
     * fields here carry that guarantee.
     */
    @Volatile
    var processingContestHistory = false
    var uiTriggerDelivered = false
    var stages: List<ContestStageItem> = emptyList()
        private set
    var protocol = ""
        private set
    var source = ""
    var contestSub = ""
        private set
    var contestPub = ""
        private set
    var chatSub = ""
        private set
    var chatPub = ""
        private set
    var statsSub = ""
        private set
    var privateChannel = ""
        private set
    /**
     * FIFO queue of received Ably messages; neither update nor reset touches it, so its contents
     * outlive both.
     */
    val messages: Queue<Message> = LinkedList()
    var questionValues: Map<String, String> = emptyMap()
        private set
    /**
     * A trailing slash is stripped, e.g. "a/img/" becomes "a/img"; a null prefix object or a null
     * large field yields an empty string.
     */
    val largePrefix: String = avatarPrefixes?.large?.trimEnd('/') ?: ""
    val smallPrefix: String = avatarPrefixes?.small?.trimEnd('/') ?: ""
    private val mediumPrefix: String = avatarPrefixes?.medium?.trimEnd('/') ?: ""

    var winnerList: List<List<String>> = emptyList()
    var currency: String = "TRY"
    var award: String = "0"

    private fun applyConnectionInfo(info: ContestConnectionInfo) {
        protocol = info.sEngine.protocol
        source = info.sEngine.source
        contestSub = info.msgHub.channelInfo.contestSub
        contestPub = info.msgHub.channelInfo.contestPub
        chatSub = info.msgHub.channelInfo.chatSub
        chatPub = info.msgHub.channelInfo.chatPub
        statsSub = info.msgHub.channelInfo.statsSub
        privateChannel = info.msgHub.channelInfo.privateChn
    }

    fun update(
        metaData: ContestMetaData, stageItems: List<ContestStageItem>,
        connectionInfo: ContestConnectionInfo, qItems: List<ContestQuestionItem>,
    ) {
        metadata = metaData
        stages = stageItems
        applyConnectionInfo(connectionInfo)
        // toMap keeps the last pair for each key, so if two items share a key, the later item's
        // value wins.
        questionValues = qItems.map { it.key to it.base64Value }.toMap()
    }

    fun updateQuestionValues(qItems: List<ContestQuestionItem>) {
        questionValues = qItems.map { it.key to it.base64Value }.toMap()
    }

    /**
     * Only these four fields return to their initial values; metadata, channels,
     * processingContestHistory and queued messages are kept.
     */
    fun reset() {
        uiTriggerDelivered = false
        winnerList = emptyList()
        currency = "TRY"
        award = "0"
    }
}
