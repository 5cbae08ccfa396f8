package com.evnetia.oynakazan.domain.transfer

import com.evnetia.oynakazan.domain.repository.EarningsRepository

class BankEarningsLabelsProvider (private val earningsRepository: EarningsRepository) {

    /**
     * First is the bank code and second the account number, both read from the repository.
     */
    fun getBankEarningsLabels(): Pair<String, String> {
        return Pair(
                first = earningsRepository.getBankCode()
                , second = earningsRepository.getAccountNumber())
    }
}
