/*
 * Declares save, list, reactive-list and delete-all operations for stored profiles; deleteAll
 * returns an Int.
 */
package com.evnetia.oynakazan.data.entity

import io.reactivex.Flowable

interface ProfileEntityDao {
    fun save(entity: ProfileEntity)

    fun getAll(): List<ProfileEntity>

    fun getAllReactive(): Flowable<List<ProfileEntity>>

    fun deleteAll(): Int
}
