/*
 * Implements DevicePropertyDao on a Room database as a key/value store in the `DeviceProperty`
 * table, holding a propertyValue per propertyKey. Entity inserts, updates and deletes go through
 * adapters that bind the two strings to fixed SQL, each inside a transaction. A shared prepared
 * DELETE serves deletion by key, and loadByKey reads the first matching row back into a
 * DeviceProperty or returns null. The save and device-key methods hand off to the interface's
 * default methods but run them inside one transaction here.
 */
package jp.zenvolix.aeon_okaimono.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import jp.zenvolix.aeon_okaimono.db.entity.DeviceProperty;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DevicePropertyDao_Impl implements DevicePropertyDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DeviceProperty> __insertionAdapterOfDeviceProperty;

  private final EntityDeletionOrUpdateAdapter<DeviceProperty> __deletionAdapterOfDeviceProperty;

  private final EntityDeletionOrUpdateAdapter<DeviceProperty> __updateAdapterOfDeviceProperty;

  // This DELETE by key is reused across calls, so each acquire must be paired with a release or
  // later callers cannot get it back.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public DevicePropertyDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // A null key or value is bound as SQL NULL; a constraint conflict on insert aborts the
    // statement and throws.
    this.__insertionAdapterOfDeviceProperty = new EntityInsertionAdapter<DeviceProperty>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `DeviceProperty` (`propertyKey`,`propertyValue`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceProperty value) {
        if (value.getPropertyKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPropertyKey());
        }
        if (value.getPropertyValue() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPropertyValue());
        }
      }
    };
    this.__deletionAdapterOfDeviceProperty = new EntityDeletionOrUpdateAdapter<DeviceProperty>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `DeviceProperty` WHERE `propertyKey` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceProperty value) {
        if (value.getPropertyKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPropertyKey());
        }
      }
    };
    // The key fills the SET at position 1 and the WHERE at position 3 from the same getter, so an
    // update only replaces propertyValue of the row with that key.
    this.__updateAdapterOfDeviceProperty = new EntityDeletionOrUpdateAdapter<DeviceProperty>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `DeviceProperty` SET `propertyKey` = ?,`propertyValue` = ? WHERE `propertyKey` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceProperty value) {
        if (value.getPropertyKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPropertyKey());
        }
        if (value.getPropertyValue() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPropertyValue());
        }
        if (value.getPropertyKey() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPropertyKey());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from DeviceProperty where propertyKey=?";
        return _query;
      }
    };
  }

  @Override
  public void insert(DeviceProperty entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // On failure, endTransaction runs without the success flag, so nothing from this insert is
      // committed.
      __insertionAdapterOfDeviceProperty.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(DeviceProperty entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfDeviceProperty.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(DeviceProperty entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfDeviceProperty.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public DeviceProperty saveProperty(String propertyKey, String propertyValue) {
    // Runs the default saveProperty inside this transaction so its work commits as one unit; an
    // exception rolls it back and propagates.
    __db.beginTransaction();
    try {
      DeviceProperty _result = DevicePropertyDao.super.saveProperty(propertyKey, propertyValue);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void saveDeviceKeyAndSecretKey(String key, String secret) {
    // Whatever the default method writes for the key and the secret commits together; if it
    // throws, none of it is kept.
    __db.beginTransaction();
    try {
      DevicePropertyDao.super.saveDeviceKeyAndSecretKey(key, secret);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteDeviceKeyAndSecretKey() {
    __db.beginTransaction();
    try {
      // The default method's deletions share one transaction, so a failure part-way leaves the
      // table unchanged.
      DevicePropertyDao.super.deleteDeviceKeyAndSecretKey();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(String key) {
    __db.assertNotSuspendingTransaction();
    // The statement is bound before the transaction starts and released only after endTransaction,
    // so it is never handed to another caller while still in use.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // A null key binds NULL, and `propertyKey = NULL` never matches in SQL, so delete(null)
    // removes no row.
    if (key == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, key);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public DeviceProperty loadByKey(String key) {
    // The query has no LIMIT: if several rows match, moveToFirst keeps only the first, and with no
    // match the result is null.
    final String _sql = "select * from DeviceProperty where propertyKey=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPropertyKey = CursorUtil.getColumnIndexOrThrow(_cursor, "propertyKey");
      final int _cursorIndexOfPropertyValue = CursorUtil.getColumnIndexOrThrow(_cursor, "propertyValue");
      final DeviceProperty _result;
      if(_cursor.moveToFirst()) {
        final String _tmpPropertyKey;
        _tmpPropertyKey = _cursor.getString(_cursorIndexOfPropertyKey);
        final String _tmpPropertyValue;
        _tmpPropertyValue = _cursor.getString(_cursorIndexOfPropertyValue);
        _result = new DeviceProperty(_tmpPropertyKey,_tmpPropertyValue);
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
