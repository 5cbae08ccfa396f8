/*
 * Plain nested holders describing how to join a contest: a readiness flag, a message connection
 * made of a token request string and six channel strings, and a stream engine given as a source
 * and a protocol. They hold values only and validate nothing.
 */
package com.evnetia.oynakazan.domain.model

class ContestConnectionInfo(
    val ready: Boolean,
    val msgHub: ContestMessageConnection,
    val sEngine: ContestStreamEngine
){

    class ContestMessageConnection(
        val tokenRequest: String,
        val channelInfo: ContestMessageChannelInfo
    ){

        class ContestMessageChannelInfo(
            val chatPub: String,
            val chatSub: String,
            val privateChn: String,
            val contestPub: String,
            val contestSub: String,
            val statsSub: String
        )

    }

    class ContestStreamEngine(
        val source: String,
        val protocol: String
    )

}
