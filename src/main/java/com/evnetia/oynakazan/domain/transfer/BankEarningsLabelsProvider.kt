package com.evnetia.oynakazan.domain.transfer

import com.evnetia.oynakazan.domain.repository.EarningsRepository

class BankEarningsLabelsProvider (private val earningsRepository: EarningsRepository) {

    /**
     * First is the IBAN and second the full name, both read from the repository.
     */
    fun getBankEarningsLabels(): Pair<String, String> {
        return Pair(
                first = earningsRepository.getIban()
                , second = earningsRepository.getFullName())
    }
}
