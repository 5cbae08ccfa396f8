package com.evnetia.oynakazan.presentation.ui.countrycode

import org.koin.dsl.module.module

val countryCodeModule = module("app.view.country_code") {

	//region $$ ViewModels $$
	factory {
		CountryCodeViewModel(
			application = get(),
			gson = get(),
			logger = get()
		)
	}
}
