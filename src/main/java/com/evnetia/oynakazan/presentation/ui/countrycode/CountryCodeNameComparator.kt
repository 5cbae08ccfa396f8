package com.evnetia.oynakazan.presentation.ui.countrycode

import com.evnetia.oynakazan.presentation.model.CountryCodeModel

class CountryCodeNameComparator : Comparator<CountryCodeModel> {
	override fun compare(o1: CountryCodeModel, o2: CountryCodeModel): Int {
		// compareValues puts a null name before any non-null one.
		return compareValues(o1.name, o2.name)
	}
}
