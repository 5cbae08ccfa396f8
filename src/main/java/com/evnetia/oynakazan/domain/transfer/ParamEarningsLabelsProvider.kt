package com.evnetia.oynakazan.domain.transfer

import com.evnetia.oynakazan.domain.repository.EarningsRepository

class ParamEarningsLabelsProvider(private val earningsRepository: EarningsRepository) {

    /**
     * First is the country code and second the phone, both read from the repository on every call.
     */
    fun getParamEarningsLabels(): Pair<String, String> {
        return Pair(
                first = earningsRepository.getCountryCode()
                , second = earningsRepository.getPhone())
    }

}
