/*
 * Message-channel event names, each holding its exact wire string in name, such as "sendMsg" or
 * "banned".
 */
package com.evnetia.oynakazan.domain.model.contest

sealed class MessageChEventName(val name: String) {
    object SendMessage : MessageChEventName("sendMsg")
    object ReceiveMessage : MessageChEventName("income")
    object ReceiveBanInfo : MessageChEventName("banned")
}
