/*
 * Persists and reads authentication tokens in the TokenEntity table through Room. Each row holds
 * an integer id, access and refresh token strings, and two long expiry values. save replaces a
 * conflicting row inside a transaction, and deleteAll clears the table in one and returns how many
 * rows it removed. The three reads all filter by the id passed in: getAll returns the matching
 * rows once, getAllReactive emits them again each time Room sees TokenEntity change, and
 * isLoggedIn reports whether any matching row exists.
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

public final class TokenEntityDao_Impl implements TokenEntityDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TokenEntity> __insertionAdapterOfTokenEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public TokenEntityDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The statement is bound once per save. OR REPLACE makes a second save with the same key
    // overwrite the stored tokens rather than throw.
    this.__insertionAdapterOfTokenEntity = new EntityInsertionAdapter<TokenEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `TokenEntity`(`id`,`accessToken`,`refreshToken`,`accessTokenExpiresAt`,`refreshTokenExpiresAt`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TokenEntity value) {
        // id and both expiry values are bound with bindLong without a null check, while either
        // token string may be bound as SQL NULL.
        stmt.bindLong(1, value.getId());
        if (value.getAccessToken() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAccessToken());
        }
        if (value.getRefreshToken() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getRefreshToken());
        }
        stmt.bindLong(4, value.getAccessTokenExpiresAt());
        stmt.bindLong(5, value.getRefreshTokenExpiresAt());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM TokenEntity";
        return _query;
      }
    };
  }

  @Override
  public void save(final TokenEntity tokenEntity) {
    // The transaction is committed only if insert returns normally. Otherwise endTransaction in
    // finally ends it without the success mark, so the insert is not kept.
    __db.beginTransaction();
    try {
      __insertionAdapterOfTokenEntity.insert(tokenEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll() {
    // The shared DELETE statement is taken before the transaction and handed back in finally after
    // it ends, whether the delete succeeds or throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Returns the count of rows removed, for example 2 if two token rows existed and 0 if the
      // table was empty.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public Flowable<List<TokenEntity>> getAllReactive(final int id) {
    final String _sql = "SELECT * FROM TokenEntity WHERE id=?";
    // There is one parameter slot. SQLite numbers parameters from 1, so the id is bound at index 1
    // before the Flowable is built, and it stays bound for every rerun.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Only rows whose id equals the argument are emitted, but any change in TokenEntity reruns
    // call(). A save for another id therefore also triggers a fresh emission.
    return RxRoom.createFlowable(__db, new String[]{"TokenEntity"}, new Callable<List<TokenEntity>>() {
      @Override
      public List<TokenEntity> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfAccessToken = _cursor.getColumnIndexOrThrow("accessToken");
          final int _cursorIndexOfRefreshToken = _cursor.getColumnIndexOrThrow("refreshToken");
          final int _cursorIndexOfAccessTokenExpiresAt = _cursor.getColumnIndexOrThrow("accessTokenExpiresAt");
          final int _cursorIndexOfRefreshTokenExpiresAt = _cursor.getColumnIndexOrThrow("refreshTokenExpiresAt");
          // An id with no matching row gives an empty list, not null.
          final List<TokenEntity> _result = new ArrayList<TokenEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final TokenEntity _item;
            final int _tmpId;
            // Each column is read in its stored type: id as int and the expiries as long, so
            // expiry values keep their full 64-bit range.
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpAccessToken;
            _tmpAccessToken = _cursor.getString(_cursorIndexOfAccessToken);
            final String _tmpRefreshToken;
            _tmpRefreshToken = _cursor.getString(_cursorIndexOfRefreshToken);
            final long _tmpAccessTokenExpiresAt;
            _tmpAccessTokenExpiresAt = _cursor.getLong(_cursorIndexOfAccessTokenExpiresAt);
            final long _tmpRefreshTokenExpiresAt;
            _tmpRefreshTokenExpiresAt = _cursor.getLong(_cursorIndexOfRefreshTokenExpiresAt);
            _item = new TokenEntity(_tmpId,_tmpAccessToken,_tmpRefreshToken,_tmpAccessTokenExpiresAt,_tmpRefreshTokenExpiresAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The Flowable shares one pooled statement across reruns, so the statement is returned to
      // the pool only when this callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<TokenEntity> getAll(final int id) {
    final String _sql = "SELECT * FROM TokenEntity WHERE id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // This is a synchronous one-shot read on the caller's thread. The cursor and the statement are
    // both released in finally, even if mapping a row throws.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfAccessToken = _cursor.getColumnIndexOrThrow("accessToken");
      final int _cursorIndexOfRefreshToken = _cursor.getColumnIndexOrThrow("refreshToken");
      final int _cursorIndexOfAccessTokenExpiresAt = _cursor.getColumnIndexOrThrow("accessTokenExpiresAt");
      final int _cursorIndexOfRefreshTokenExpiresAt = _cursor.getColumnIndexOrThrow("refreshTokenExpiresAt");
      final List<TokenEntity> _result = new ArrayList<TokenEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TokenEntity _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpAccessToken;
        _tmpAccessToken = _cursor.getString(_cursorIndexOfAccessToken);
        final String _tmpRefreshToken;
        _tmpRefreshToken = _cursor.getString(_cursorIndexOfRefreshToken);
        final long _tmpAccessTokenExpiresAt;
        _tmpAccessTokenExpiresAt = _cursor.getLong(_cursorIndexOfAccessTokenExpiresAt);
        final long _tmpRefreshTokenExpiresAt;
        _tmpRefreshTokenExpiresAt = _cursor.getLong(_cursorIndexOfRefreshTokenExpiresAt);
        _item = new TokenEntity(_tmpId,_tmpAccessToken,_tmpRefreshToken,_tmpAccessTokenExpiresAt,_tmpRefreshTokenExpiresAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean isLoggedIn(final int id) {
    // Without GROUP BY, the aggregate yields a single row holding the count of rows with this id.
    final String _sql = "SELECT CAST(COUNT(*) AS BIT) FROM TokenEntity WHERE(id=?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      final boolean _result;
      // Worked case: with no row for id 1, COUNT gives 0 and the result is false; with one row it
      // gives 1 and the result is true. Any nonzero value counts as logged in, and the else branch
      // is reached only if the cursor has no row.
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
