/*
 * Implements SnsUrlDao on a RoomDatabase. The constructor builds three statement adapters once,
 * and insert, delete and update each run theirs in a transaction of their own. The two queries
 * bind their arguments to a pooled RoomSQLiteQuery and map cursor columns to SnsUrl by name. The
 * save method opens one transaction and runs the interface's default save inside it, so its lookup
 * and the insert, update or delete it calls back into this class all join that transaction.
 */
package jp.zenvolix.aeon_okaimono.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import jp.zenvolix.aeon_okaimono.db.entity.SnsUrl;

/**
 * Reads and writes the SnsUrl table. id is an AUTOINCREMENT key: an entity with id 0 is inserted
 * as NULL, so SQLite assigns the next id.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SnsUrlDao_Impl implements SnsUrlDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SnsUrl> __insertionAdapterOfSnsUrl;

  private final EntityDeletionOrUpdateAdapter<SnsUrl> __deletionAdapterOfSnsUrl;

  private final EntityDeletionOrUpdateAdapter<SnsUrl> __updateAdapterOfSnsUrl;

  public SnsUrlDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSnsUrl = new EntityInsertionAdapter<SnsUrl>(__db) {
      @Override
      public String createQuery() {
        // A nonzero id is written as given; if a row with that id already exists, OR ABORT fails
        // the statement with an exception and insert rolls its transaction back.
        return "INSERT OR ABORT INTO `SnsUrl` (`id`,`type`,`corporationCode`,`url`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SnsUrl value) {
        // Bind positions follow the column list: 1 id, 2 type, 3 corporationCode, 4 url.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getType());
        if (value.getCorporationCode() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCorporationCode());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUrl());
        }
      }
    };
    this.__deletionAdapterOfSnsUrl = new EntityDeletionOrUpdateAdapter<SnsUrl>(__db) {
      @Override
      public String createQuery() {
        // Only the id is matched, so the other fields of the passed entity are ignored; an id with
        // no row deletes nothing and raises no error.
        return "DELETE FROM `SnsUrl` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SnsUrl value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfSnsUrl = new EntityDeletionOrUpdateAdapter<SnsUrl>(__db) {
      @Override
      public String createQuery() {
        // All four columns are rewritten for the row whose id matches, so every field of the
        // entity must hold the values wanted, not just the changed one.
        return "UPDATE OR ABORT `SnsUrl` SET `id` = ?,`type` = ?,`corporationCode` = ?,`url` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SnsUrl value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getType());
        if (value.getCorporationCode() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCorporationCode());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUrl());
        }
        // The fifth placeholder is the WHERE id, bound to the same value as the first, so an
        // update never moves a row to another id.
        stmt.bindLong(5, value.getId());
      }
    };
  }

  @Override
  public void insert(final SnsUrl snsUrl) {
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // write back; when called from save, this transaction nests inside save's and a failure there
    // fails the whole save.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSnsUrl.insert(snsUrl);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final SnsUrl snsUrl) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfSnsUrl.handle(snsUrl);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final SnsUrl snsUrl) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfSnsUrl.handle(snsUrl);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void save(final int type, final String corporationCode, final String url) {
    // The lookup and the write made by the default save commit together.
    __db.beginTransaction();
    try {
      // Runs the interface's default save body, whose insert, update and delete calls come back to
      // the methods of this class.
      SnsUrlDao.super.save(type, corporationCode, url);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public SnsUrl loadByTypeAndCorporationCode(final int type, final String corporationCode) {
    final String _sql = "select * from SnsUrl where type=? and corporationCode=? limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, type);
    _argIndex = 2;
    // A null code binds NULL, and corporationCode = NULL is never true in SQL, so the lookup then
    // returns null.
    if (corporationCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, corporationCode);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up once by name; a missing column throws instead of reading a
      // wrong column.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfCorporationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "corporationCode");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final SnsUrl _result;
      // Only the first row is read; no row leaves the result null, which save takes as the cue to
      // insert.
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpCorporationCode;
        // getString returns null for a NULL column, so SnsUrl may get a null code or url.
        _tmpCorporationCode = _cursor.getString(_cursorIndexOfCorporationCode);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _result = new SnsUrl(_tmpId,_tmpType,_tmpCorporationCode,_tmpUrl);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled statement released even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<SnsUrl> loadByCorporationCode(final String corporationCode) {
    final String _sql = "select * from SnsUrl where corporationCode=? order by type";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (corporationCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, corporationCode);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfCorporationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "corporationCode");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      // The list is sized from the row count; no match gives an empty list, never null.
      final List<SnsUrl> _result = new ArrayList<SnsUrl>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits each row once, in ascending
      // type.
      while(_cursor.moveToNext()) {
        final SnsUrl _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpCorporationCode;
        _tmpCorporationCode = _cursor.getString(_cursorIndexOfCorporationCode);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item = new SnsUrl(_tmpId,_tmpType,_tmpCorporationCode,_tmpUrl);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
