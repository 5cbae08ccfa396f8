package com.evnetia.oynakazan.domain.transfer

import com.evnetia.oynakazan.domain.repository.EarningsRepository

class ParamEarningsLabelsProvider(private val earningsRepository: EarningsRepository) {

    /**
     * First is the IBAN and second the currency, both read from the repository on every call.
     */
    fun getParamEarningsLabels(): Pair<String, String> {
        return Pair(
                first = earningsRepository.getIban()
                , second = earningsRepository.getCurrency())
    }

}
