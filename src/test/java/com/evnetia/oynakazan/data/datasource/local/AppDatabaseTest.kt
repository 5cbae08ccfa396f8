/*
 * Exercises the Room DAOs for tokens and profiles on an in-memory database created for each test
 * instance. The tests cover saving and reading back, a token save replacing the row with the same
 * id, isLoggedIn following whether a token row exists, and deleteAll returning the number of rows
 * removed.
 */
package com.evnetia.oynakazan.data.datasource.local

import androidx.room.Room
import com.evnetia.oynakazan.data.entity.ProfileEntity
import com.evnetia.oynakazan.data.entity.TokenEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    /**
     * Kept in memory, so nothing persists between tests; main-thread queries are allowed because
     * the DAO calls here run synchronously on the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java)
        .allowMainThreadQueries().build()
    private val tokens = db.tokenEntityDao()
    private val profiles = db.profileEntityDao()
    private val token = TokenEntity(accessToken = "access", refreshToken = "refresh",
        accessTokenExpiresAt = 1700000000L, refreshTokenExpiresAt = 1800000000L)

    @After fun close() {
        db.close()
        // Koin is stopped here so that the next test's Application can start it again.
        stopKoin() // started by the Application
    }

    @Test fun tokenSavedIsReadBack() {
        tokens.save(token)
        assertEquals(listOf(token), tokens.getAll())
    }

    @Test fun tokenSaveReplacesRowWithSameId() {
        tokens.save(token)
        // The copy keeps the entity's id, so the second save replaces the first row and does not
        // add another; one row with the new access token remains.
        tokens.save(token.copy(accessToken = "new"))
        assertEquals(listOf(token.copy(accessToken = "new")), tokens.getAll())
    }

    @Test fun loggedInOnlyOnceATokenIsSaved() {
        assertFalse(tokens.isLoggedIn())
        tokens.save(token)
        assertTrue(tokens.isLoggedIn())
    }

    @Test fun deleteAllRemovesTokenAndLogsOut() {
        tokens.save(token)
        // deleteAll returns the count of removed rows, which is 1 here because a single token was
        // saved.
        assertEquals(1, tokens.deleteAll())
        assertFalse(tokens.isLoggedIn())
    }

    @Test fun profileSavedIsReadBack() {
        val profile = ProfileEntity(username = "ayse", avatar = "a.png", profileId = "p1")
        profiles.save(profile)
        assertEquals(listOf(profile), profiles.getAll())
    }

    @Test fun profileDeleteAllEmptiesTable() {
        // Only profileId is given; the other fields take their defaults.
        profiles.save(ProfileEntity(profileId = "p1"))
        assertEquals(1, profiles.deleteAll())
        assertTrue(profiles.getAll().isEmpty())
    }
}
