/*
 * Sets up an SQLite database with two tables, TokenEntity keyed by an integer id and ProfileEntity
 * keyed by a text id. createOpenHelper builds a RoomOpenHelper whose delegate creates, drops and
 * checks the tables, and passes it through the configuration's helper factory. Opening stores the
 * database and starts invalidation tracking before any user callback runs. DAOs are built lazily
 * once per instance, and clearAllTables empties both tables in one transaction, then checkpoints
 * and vacuums.
 */
package com.evnetia.oynakazan.data.datasource.local;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.evnetia.oynakazan.data.entity.ProfileEntityDao;
import com.evnetia.oynakazan.data.entity.ProfileEntityDao_Impl;
import com.evnetia.oynakazan.data.entity.TokenEntityDao;
import com.evnetia.oynakazan.data.entity.TokenEntityDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Room database for AppDatabase: the TokenEntity and ProfileEntity tables, version 1.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Volatile so the unlocked first read in tokenEntityDao sees a fully built DAO published by
   * another thread; the profile DAO field works the same way.
   */
  private volatile TokenEntityDao _tokenEntityDao;

  private volatile ProfileEntityDao _profileEntityDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1; the two strings after the delegate are the hashes RoomOpenHelper checks on
    // open, and the first must stay equal to the one createAllTables writes.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Types, NOT NULL flags and keys here must match the TableInfo built in validateMigration,
        // or even a migration that produces this exact schema fails the check.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `TokenEntity` (`id` INTEGER NOT NULL, `accessToken` TEXT NOT NULL, `refreshToken` TEXT NOT NULL, `accessTokenExpiresAt` INTEGER NOT NULL, `refreshTokenExpiresAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ProfileEntity` (`id` TEXT NOT NULL, `username` TEXT NOT NULL, `avatar` TEXT NOT NULL, `profileId` TEXT NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row, so recreating the tables after a drop overwrites
        // the stored hash instead of adding a second one.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"7c1d3b5e0a9f4e2b8d6c1a0f3e5b7d9c\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `TokenEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `ProfileEntity`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when none were registered; otherwise each runs in list order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and the invalidation tracker set up before user callbacks, so a
        // callback already sees an open database on this instance.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected schema: id has primary-key position 1 and the other columns 0, all NOT NULL,
        // with no foreign keys or indices; it is compared with what TableInfo.read finds in the
        // live table.
        final HashMap<String, TableInfo.Column> _columnsTokenEntity = new HashMap<String, TableInfo.Column>(5);
        _columnsTokenEntity.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTokenEntity.put("accessToken", new TableInfo.Column("accessToken", "TEXT", true, 0));
        _columnsTokenEntity.put("refreshToken", new TableInfo.Column("refreshToken", "TEXT", true, 0));
        _columnsTokenEntity.put("accessTokenExpiresAt", new TableInfo.Column("accessTokenExpiresAt", "INTEGER", true, 0));
        _columnsTokenEntity.put("refreshTokenExpiresAt", new TableInfo.Column("refreshTokenExpiresAt", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTokenEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTokenEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTokenEntity = new TableInfo("TokenEntity", _columnsTokenEntity, _foreignKeysTokenEntity, _indicesTokenEntity);
        final TableInfo _existingTokenEntity = TableInfo.read(_db, "TokenEntity");
        // Any difference in a column, key or index throws with both schemas printed, so a bad
        // migration stops the open.
        if (! _infoTokenEntity.equals(_existingTokenEntity)) {
          throw new IllegalStateException("Migration didn't properly handle TokenEntity(com.evnetia.oynakazan.data.entity.TokenEntity).\n"
                  + " Expected:\n" + _infoTokenEntity + "\n"
                  + " Found:\n" + _existingTokenEntity);
        }
        // ProfileEntity is checked only after TokenEntity passes, so when both differ only the
        // TokenEntity error is reported.
        final HashMap<String, TableInfo.Column> _columnsProfileEntity = new HashMap<String, TableInfo.Column>(4);
        _columnsProfileEntity.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsProfileEntity.put("username", new TableInfo.Column("username", "TEXT", true, 0));
        _columnsProfileEntity.put("avatar", new TableInfo.Column("avatar", "TEXT", true, 0));
        _columnsProfileEntity.put("profileId", new TableInfo.Column("profileId", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProfileEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesProfileEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoProfileEntity = new TableInfo("ProfileEntity", _columnsProfileEntity, _foreignKeysProfileEntity, _indicesProfileEntity);
        final TableInfo _existingProfileEntity = TableInfo.read(_db, "ProfileEntity");
        if (! _infoProfileEntity.equals(_existingProfileEntity)) {
          throw new IllegalStateException("Migration didn't properly handle ProfileEntity(com.evnetia.oynakazan.data.entity.ProfileEntity).\n"
                  + " Expected:\n" + _infoProfileEntity + "\n"
                  + " Found:\n" + _existingProfileEntity);
        }
      }
    }, "7c1d3b5e0a9f4e2b8d6c1a0f3e5b7d9c", "3f0e8a6d2c4b1e9f7a5d3c1b0e8f6a4d");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only these tables are observed for changes; a new entity table must be listed here too.
    return new InvalidationTracker(this, "TokenEntity","ProfileEntity");
  }

  @Override
  public void clearAllTables() {
    // Rejects a main-thread call before any blocking work starts.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both DELETEs share one transaction: if either throws, setTransactionSuccessful is skipped
      // and endTransaction rolls both back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `TokenEntity`");
      _db.execSQL("DELETE FROM `ProfileEntity`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs even after a failed delete; a full WAL checkpoint moves committed pages into the main
      // file, and the cursor is closed at once.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so when this call sits within an outer
      // transaction the space is not reclaimed.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public TokenEntityDao tokenEntityDao() {
    // Double-checked locking: after the first call the DAO is returned without locking, and the
    // recheck under the lock stops two threads from each building one.
    if (_tokenEntityDao != null) {
      return _tokenEntityDao;
    } else {
      synchronized(this) {
        if(_tokenEntityDao == null) {
          _tokenEntityDao = new TokenEntityDao_Impl(this);
        }
        return _tokenEntityDao;
      }
    }
  }

  @Override
  public ProfileEntityDao profileEntityDao() {
    if (_profileEntityDao != null) {
      return _profileEntityDao;
    } else {
      synchronized(this) {
        if(_profileEntityDao == null) {
          _profileEntityDao = new ProfileEntityDao_Impl(this);
        }
        return _profileEntityDao;
      }
    }
  }
}
