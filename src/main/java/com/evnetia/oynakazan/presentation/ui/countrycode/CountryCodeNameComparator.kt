/*
 * Orders country models by the natural ordering of their names, for sorting the country list.
 */
package com.evnetia.oynakazan.presentation.ui.countrycode

import com.evnetia.oynakazan.presentation.model.CountryCodeModel

class CountryCodeNameComparator : Comparator<CountryCodeModel> {
	override fun compare(first: CountryCodeModel, second: CountryCodeModel): Int {
		return compareValues(first.name, second.name)
	}
}
