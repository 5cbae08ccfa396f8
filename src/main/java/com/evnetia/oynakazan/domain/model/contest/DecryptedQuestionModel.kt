/*
 * Plain holder for key, question text, duration and option strings, with no Gson key mapping.
 */
package com.evnetia.oynakazan.domain.model.contest

class DecryptedQuestionModel(val key: String,
                             val question: String,
                             val duration: Int,
                             val options: List<String>)
