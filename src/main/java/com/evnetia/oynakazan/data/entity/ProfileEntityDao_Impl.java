/*
 * Stores, clears and reads user profile rows in the ProfileEntity table through Room. The
 * constructor builds two reusable statements on the shared database: an insert that replaces any
 * conflicting row, and a delete of every row. save and deleteAll each run one of these statements
 * in its own transaction. getAll reads once on the calling thread, while getAllReactive returns a
 * Flowable that reruns the same SELECT whenever Room reports a change to ProfileEntity. Both reads
 * map each cursor row to a ProfileEntity by column name, so the column order in the table does not
 * matter.
 */
package com.evnetia.oynakazan.data.entity;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class ProfileEntityDao_Impl implements ProfileEntityDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ProfileEntity> __insertionAdapterOfProfileEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ProfileEntityDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter compiles the INSERT once and rebinds it on each call. With OR REPLACE, saving a
    // profile that conflicts with a stored key or unique constraint overwrites that row instead of
    // failing.
    this.__insertionAdapterOfProfileEntity = new EntityInsertionAdapter<ProfileEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ProfileEntity`(`id`,`username`,`avatar`,`profileId`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ProfileEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getUsername() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUsername());
        }
        if (value.getAvatar() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAvatar());
        }
        if (value.getProfileId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getProfileId());
        }
      }
    };
    // One DELETE statement is kept for the life of this object and shared through acquire and
    // release in deleteAll.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ProfileEntity";
        return _query;
      }
    };
  }

  @Override
  public void save(final ProfileEntity profileEntity) {
    __db.beginTransaction();
    // The call in finally runs whether or not the insert throws. __db.setTransactionSuccessful() is reached only when the
    // insert did not throw.
    try {
      __insertionAdapterOfProfileEntity.insert(profileEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll() {
    // The statement taken from acquire() is handed back through release in finally, after __db.endTransaction(), on
    // both success and failure.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Returns the number of rows removed, for example 3 when three profiles were stored and 0 on
      // an empty table.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public Flowable<List<ProfileEntity>> getAllReactive() {
    final String _sql = "SELECT * FROM ProfileEntity";
    // The second argument is the count of bind parameters, and this query has none.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The same _statement serves every run of call(), so call() closes only its cursor. Only
    // finalize calls release() on the statement.
    return RxRoom.createFlowable(__db, new String[]{"ProfileEntity"}, new Callable<List<ProfileEntity>>() {
      @Override
      public List<ProfileEntity> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Looking columns up by name throws if one is missing, so a table without these four
          // columns fails here rather than filling the wrong fields.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfUsername = _cursor.getColumnIndexOrThrow("username");
          final int _cursorIndexOfAvatar = _cursor.getColumnIndexOrThrow("avatar");
          final int _cursorIndexOfProfileId = _cursor.getColumnIndexOrThrow("profileId");
          // The list is sized to the row count up front. An empty table yields an empty list, not
          // null.
          final List<ProfileEntity> _result = new ArrayList<ProfileEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ProfileEntity _item;
            final String _tmpId;
            // getString returns null for a NULL column, so a profile saved with a null field reads
            // back with that field null.
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpUsername;
            _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            final String _tmpAvatar;
            _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
            final String _tmpProfileId;
            _tmpProfileId = _cursor.getString(_cursorIndexOfProfileId);
            _item = new ProfileEntity(_tmpId,_tmpUsername,_tmpAvatar,_tmpProfileId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<ProfileEntity> getAll() {
    final String _sql = "SELECT * FROM ProfileEntity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Runs synchronously on the calling thread. Unlike getAllReactive, the statement is used once
    // and goes back to the pool in finally together with the cursor.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfUsername = _cursor.getColumnIndexOrThrow("username");
      final int _cursorIndexOfAvatar = _cursor.getColumnIndexOrThrow("avatar");
      final int _cursorIndexOfProfileId = _cursor.getColumnIndexOrThrow("profileId");
      final List<ProfileEntity> _result = new ArrayList<ProfileEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ProfileEntity _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpUsername;
        _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
        final String _tmpAvatar;
        _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        final String _tmpProfileId;
        _tmpProfileId = _cursor.getString(_cursorIndexOfProfileId);
        _item = new ProfileEntity(_tmpId,_tmpUsername,_tmpAvatar,_tmpProfileId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
