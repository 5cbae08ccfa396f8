/*
 * Hands out the contest id by delegating every call to the contest repository.
 */
package com.evnetia.oynakazan.domain.contest2

import com.evnetia.oynakazan.domain.repository.ContestRepository

class ContestIdProvider(
    private val contestRepository: ContestRepository,
) {

    fun getContestId(): String = contestRepository.getContestId()
}
