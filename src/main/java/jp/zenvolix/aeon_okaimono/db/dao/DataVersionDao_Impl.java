/*
 * Implements DataVersionDao on a Room database for the `DataVersion` table, which holds a type
 * number, subType, version, path and lastUpdate per row. The constructor builds three adapters
 * that bind an entity's fields to fixed INSERT, DELETE and UPDATE SQL, and insert, delete and
 * update run those adapters inside a transaction. The two load methods run a one-row SELECT and
 * rebuild a DataVersion from the cursor, or return null. Dates cross the table through the shared
 * Converters instance: an epoch long on write, a Date again on read.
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

import java.util.Date;

import jp.zenvolix.aeon_okaimono.db.Converters;
import jp.zenvolix.aeon_okaimono.db.entity.DataVersion;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DataVersionDao_Impl implements DataVersionDao {
  // Every statement, query and transaction in this class runs against this database, and the
  // adapters below are bound to it too.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DataVersion> __insertionAdapterOfDataVersion;

  // Both bind methods and both loaders use this one instance to map lastUpdate between Date and a
  // nullable Long.
  private final Converters __converters = new Converters();

  private final EntityDeletionOrUpdateAdapter<DataVersion> __deletionAdapterOfDataVersion;

  private final EntityDeletionOrUpdateAdapter<DataVersion> __updateAdapterOfDataVersion;

  public DataVersionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Placeholders 1 to 5 in bind must follow the column order in the SQL. A row that breaks a
    // table constraint makes the statement abort with an exception; it is neither replaced nor
    // skipped.
    this.__insertionAdapterOfDataVersion = new EntityInsertionAdapter<DataVersion>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `DataVersion` (`type`,`subType`,`version`,`path`,`lastUpdate`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DataVersion value) {
        stmt.bindLong(1, value.getType());
        if (value.getSubType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSubType());
        }
        if (value.getVersion() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getVersion());
        }
        if (value.getPath() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPath());
        }
        // When the converter yields null, the column gets NULL, because passing a null Long to
        // bindLong would throw on unboxing.
        final Long _tmp;
        _tmp = __converters.dateToTimestamp(value.getLastUpdate());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp);
        }
      }
    };
    // Rows are matched by `type` alone, so deleting an entity removes every row with that type
    // number, whatever its subType.
    this.__deletionAdapterOfDataVersion = new EntityDeletionOrUpdateAdapter<DataVersion>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `DataVersion` WHERE `type` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DataVersion value) {
        stmt.bindLong(1, value.getType());
      }
    };
    // Type is bound twice from the same getter: position 1 rewrites the column and position 6
    // picks the row. An update therefore never moves a row to another type, and an entity with no
    // matching row changes nothing.
    this.__updateAdapterOfDataVersion = new EntityDeletionOrUpdateAdapter<DataVersion>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `DataVersion` SET `type` = ?,`subType` = ?,`version` = ?,`path` = ?,`lastUpdate` = ? WHERE `type` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DataVersion value) {
        stmt.bindLong(1, value.getType());
        if (value.getSubType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSubType());
        }
        if (value.getVersion() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getVersion());
        }
        if (value.getPath() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPath());
        }
        final Long _tmp;
        _tmp = __converters.dateToTimestamp(value.getLastUpdate());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp);
        }
        stmt.bindLong(6, value.getType());
      }
    };
  }

  // The transaction makes a call with several entities all-or-nothing: if one insert aborts,
  // endTransaction runs without the success flag and the earlier inserts from the same call are
  // rolled back.
  @Override
  public void insert(DataVersion... entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDataVersion.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(DataVersion... entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the DELETE once per entity; an empty array deletes nothing but still
      // opens and commits a transaction.
      __deletionAdapterOfDataVersion.handleMultiple(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(DataVersion... entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfDataVersion.handleMultiple(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public DataVersion save(int type, String subType, String version, String path, Date lastUpdate) {
    // Runs the interface's default save inside this transaction, so whatever it reads and writes
    // commits together. If it throws, setTransactionSuccessful is skipped and the work is rolled
    // back before the exception propagates.
    __db.beginTransaction();
    try {
      DataVersion _result = DataVersionDao.super.save(type, subType, version, path, lastUpdate);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public DataVersion loadByType(int type) {
    // At most one row is read; for example, loadByType(3) with no row of type 3 returns null.
    final String _sql = "select * from DataVersion where type=? limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, type);
    __db.assertNotSuspendingTransaction();
    // The false flag takes the cursor as returned, not a copy, and null means the query has no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, so the column order of select * does not matter; a missing
      // column throws.
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfSubType = CursorUtil.getColumnIndexOrThrow(_cursor, "subType");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdate");
      final DataVersion _result;
      if(_cursor.moveToFirst()) {
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpSubType;
        _tmpSubType = _cursor.getString(_cursorIndexOfSubType);
        final String _tmpVersion;
        _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        final String _tmpPath;
        _tmpPath = _cursor.getString(_cursorIndexOfPath);
        final Date _tmpLastUpdate;
        final Long _tmp;
        // NULL is checked first because getLong cannot report NULL and would yield a number, so a
        // stored NULL reaches the converter as a null Long.
        if (_cursor.isNull(_cursorIndexOfLastUpdate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastUpdate);
        }
        _tmpLastUpdate = __converters.fromTimestamp(_tmp);
        _result = new DataVersion(_tmpType,_tmpSubType,_tmpVersion,_tmpPath,_tmpLastUpdate);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DataVersion loadByTypeAndSubType(int type, String subType) {
    final String _sql = "select * from DataVersion where type=? and subType=? limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, type);
    _argIndex = 2;
    // A null subType binds NULL, and `subType = NULL` is never true in SQL, so such a call returns
    // null even when rows with a NULL subType exist.
    if (subType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, subType);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfSubType = CursorUtil.getColumnIndexOrThrow(_cursor, "subType");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdate");
      final DataVersion _result;
      if(_cursor.moveToFirst()) {
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpSubType;
        _tmpSubType = _cursor.getString(_cursorIndexOfSubType);
        final String _tmpVersion;
        _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        final String _tmpPath;
        _tmpPath = _cursor.getString(_cursorIndexOfPath);
        final Date _tmpLastUpdate;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfLastUpdate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastUpdate);
        }
        _tmpLastUpdate = __converters.fromTimestamp(_tmp);
        _result = new DataVersion(_tmpType,_tmpSubType,_tmpVersion,_tmpPath,_tmpLastUpdate);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
