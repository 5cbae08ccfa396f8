/*
 * Room database at schema version 1 with token and profile tables, one DAO per table. exportSchema
 * is false, so no schema file is written.
 */
package com.evnetia.oynakazan.data.datasource.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.evnetia.oynakazan.data.entity.ProfileEntity
import com.evnetia.oynakazan.data.entity.ProfileEntityDao
import com.evnetia.oynakazan.data.entity.TokenEntity
import com.evnetia.oynakazan.data.entity.TokenEntityDao

@Database(entities = [TokenEntity::class,ProfileEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun tokenEntityDao(): TokenEntityDao
    abstract fun profileEntityDao(): ProfileEntityDao
}
