/*
 * Supplies the reflected Type for List<CountryCodeModel> by capturing generics in an anonymous
 * Gson TypeToken subclass.
 */
package com.evnetia.oynakazan.presentation.ui.countrycode

import com.google.gson.reflect.TypeToken
import com.evnetia.oynakazan.presentation.model.CountryCodeModel
import java.lang.reflect.Type

object CountryCodeListTypeProvider : () -> Type {
	override fun invoke(): Type = object : TypeToken<List<CountryCodeModel>>() {}.type
}
