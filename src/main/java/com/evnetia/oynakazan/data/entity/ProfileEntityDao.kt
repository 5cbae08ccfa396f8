package com.evnetia.oynakazan.data.entity

import io.reactivex.f_2

/**
 * getAll returns a list even though saved profiles default to a single shared key.
 */
interface ProfileEntityDao {
    fun save(entity: ProfileEntity)

    fun getAll(): List<ProfileEntity>

    fun getAllReactive(): f_2<List<ProfileEntity>>

    fun deleteAll(): Int
}
