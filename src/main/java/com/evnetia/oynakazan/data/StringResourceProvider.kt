/*
 * Builds StringResource values for plain ids, ids with arguments and month numbers, and joins the
 * error resources of an ArgumentValidationResponse into one newline-separated text. Every method
 * has a default body, so an implementer need not write any of them. buildText is a member
 * extension, so it can be called only within an implementing type.
 */
package com.evnetia.oynakazan.data

import android.content.Context
import com.evnetia.oynakazan.domain.ArgumentValidationResponse
import com.oynakazanapp.android.R

interface StringResourceProvider {

    fun stringResource(resource: Int): StringResource {
        return StringResource(resource)
    }

    fun resourceWithArgs(resource: Int, arguments: Array<String>): StringResource {
        return StringResource(resource, arguments)
    }

    fun monthResource(month: Int): StringResource {
        // Months are 1-based: 1 is January and 12 is December; any other number gives
        // R.string.empty_string.
        return when (month) {
            1 -> StringResource(R.string.january)
            2 -> StringResource(R.string.february)
            3 -> StringResource(R.string.march)
            4 -> StringResource(R.string.april)
            5 -> StringResource(R.string.may)
            6 -> StringResource(R.string.june)
            7 -> StringResource(R.string.july)
            8 -> StringResource(R.string.august)
            9 -> StringResource(R.string.september)
            10 -> StringResource(R.string.october)
            11 -> StringResource(R.string.november)
            12 -> StringResource(R.string.december)
            else -> StringResource(R.string.empty_string)
        }
    }

    fun ArgumentValidationResponse.buildText(context: Context): String {
        var content = ""
        invalidResponses.forEachIndexed { index, response ->
            val res = response.errorStringResource.first
            val args = response.errorStringResource.second
            // An entry whose resource id is -1 matches neither branch and adds nothing.
            when {
                res != -1 && args.isEmpty() -> {
                    content += stringResource(res).resolve(context)
                    // The separator depends only on index, so ids [a, -1] give a's text followed
                    // by a trailing newline.
                    if (index < invalidResponses.size - 1) {
                        content += "\n"
                    }
                }
                res != -1 && args.isNotEmpty() -> {
                    content += resourceWithArgs(res, args).resolve(context)
                    if (index < invalidResponses.size - 1) {
                        content += "\n"
                    }
                }
            }
        }
        return content
    }
}
