/*
 * Default key used by TokenEntity and by TokenEntityDao's lookups.
 */
package com.evnetia.oynakazan.data.entity

const val TOKEN_PRIMARY_KEY = 0
