/*
 * Loads the bundled country list from an asset JSON file on a background coroutine, parses it with
 * Gson, sorts it by name and publishes it through a result LiveData, defaulting the selection to
 * the TR entry. Failures are logged to analytics and surfaced as an error state.
 * selectCountryByCode only has an effect after a successful load, since it reads the current
 * Success value.
 */
package com.evnetia.oynakazan.presentation.ui.countrycode

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.presentation.base.ScopedViewModel
import com.evnetia.oynakazan.presentation.model.CountryCodeModel
import com.evnetia.oynakazan.presentation.model.UIResultState
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CountryCodeViewModel(
	application: Application,
	private val gson: Gson,
	private val logger: AnalyticsTracker
) : ScopedViewModel(application) {

	/**
	 * Resolved once on first access through listType; the provider is a function object, so lazy
	 * can take it directly.
	 */
	private val listTypeLazy = lazy(CountryCodeListTypeProvider)

	private val countryCodesResult = MutableLiveData<UIResultState<List<CountryCodeModel>>>()
	val countryCodesLiveData: LiveData<UIResultState<List<CountryCodeModel>>>
		get() = countryCodesResult

	/**
	 * Pairs the chosen country with its index in the sorted list; null until something is
	 * selected.
	 */
	val selectedCountry = MutableLiveData<Pair<CountryCodeModel, Int>?>()

	fun loadCountryCodes() {
		// Set synchronously on the caller's thread, while results arrive later through postValue
		// from the IO thread.
		countryCodesResult.value = UIResultState.Loading()
		launch(Dispatchers.IO + job) {
			try {
				val inputString = getApplication<Application>().applicationContext.assets.open("countries_tr.json")
					.bufferedReader()
					.use { it.readText() }

				// A null parse result, such as from empty file content, goes to the else branch
				// rather than throwing.
				val items = gson.fromJson<List<CountryCodeModel>?>(inputString, listType)
					?.sortedWith(CountryCodeNameComparator())

				if (items != null) {
					val selected = items.firstOrNull {
						it.code.equals("TR", true)
					}

					if (selected != null) {
						selectedCountry.postValue(Pair(selected, items.indexOf(selected)))
					}

					countryCodesResult.postValue(UIResultState.Success(items))
				} else {
					val bundle = Bundle()
					bundle.putString("data", "inputString: $inputString")
					bundle.putString(
						"caller",
						"CountryCodeViewModel->getCountryCodeMap"
					)

					logger.trackStatefulEvent(
						"file_system",
						bundle,
						ResultState.Cancelled
					)

					countryCodesResult.postValue(UIResultState.Error())
				}
			} catch (e: Exception) {
				val bundle = Bundle()
				bundle.putString("exception", formatThrowable(e))
				bundle.putString(
					"caller",
					"CountryCodeViewModel->getCountryCodeMap"
				)

				logger.trackStatefulEvent(
					"file_system",
					bundle,
					ResultState.Cancelled
				)

				countryCodesResult.postValue(UIResultState.Error(e))
			}
		}
	}

	/**
	 * Matches trimmed dial codes case-insensitively; does nothing if the list isn't loaded or no
	 * code matches.
	 */
	fun selectCountryByCode(countryCode: String) {
		(countryCodesLiveData.value as? UIResultState.Success<List<CountryCodeModel>>)?.data?.let {
			val selected = it.firstOrNull { item ->
				item.dial_code.trim().equals(
					countryCode,
					true
				)
			}

			if (selected != null) {
				selectedCountry.value = Pair(selected, it.indexOf(selected))
			}

		}
	}

	private val listType: Type
		get() = listTypeLazy.value
}
