/*
 * Declares token storage operations; the reads and isLoggedIn take a key defaulting to
 * TOKEN_PRIMARY_KEY, while save and deleteAll take none.
 */
package com.evnetia.oynakazan.data.entity

import io.reactivex.Flowable

interface TokenEntityDao {
    fun save(entity: TokenEntity)

    fun getAll(primaryKey: Int = TOKEN_PRIMARY_KEY): List<TokenEntity>

    fun getAllReactive(primaryKey: Int = TOKEN_PRIMARY_KEY): Flowable<List<TokenEntity>>

    fun isLoggedIn(primaryKey: Int = TOKEN_PRIMARY_KEY): Boolean

    fun deleteAll(): Int
}
