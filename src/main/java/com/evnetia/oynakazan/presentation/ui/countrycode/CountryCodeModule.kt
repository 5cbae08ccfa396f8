/*
 * Gives each Koin lookup a new CountryCodeViewModel built from injected dependencies.
 */
package com.evnetia.oynakazan.presentation.ui.countrycode

import org.koin.dsl.module

val countryCodeModule = module {

	//region $$ ViewModels $$
	factory {
		CountryCodeViewModel(
			application = get(),
			gson = get(),
			logger = get()
		)
	}
}
