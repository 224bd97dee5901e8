/*
 * Implements BeaconUUIDDao on a RoomDatabase. Converters turns the list of UUID strings into one
 * column value on insert and turns it back into a list on load. insert and deleteAll run their
 * statements inside a transaction that is committed only if the statement finishes without
 * throwing. loadAll runs a single query outside any transaction. The delete statement is shared
 * between calls, so it is acquired and released around each use.
 */
package jp.zenvolix.aeon_okaimono.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.List;

import jp.zenvolix.aeon_okaimono.db.Converters;
import jp.zenvolix.aeon_okaimono.db.entity.BeaconUUID;

/**
 * The BeaconUUID table holds the whole UUID list as one comma-joined row.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BeaconUUIDDao_Impl implements BeaconUUIDDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<BeaconUUID> __insertionAdapterOfBeaconUUID;

  // One converter instance serves both the insertion adapter and loadAll, so writing and reading
  // use the same list-to-string mapping.
  private final Converters __converters = new Converters();

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public BeaconUUIDDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBeaconUUID = new EntityInsertionAdapter<BeaconUUID>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT, a row that breaks a table constraint makes the insert throw, and the
        // transaction ends without a commit.
        return "INSERT OR ABORT INTO `BeaconUUID` (`uuid`) VALUES (?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BeaconUUID value) {
        final String _tmp = __converters.stringListToString(value.getUuid());
        // A null result from the converter is stored as SQL NULL, not as a string.
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from BeaconUUID";
        return _query;
      }
    };
  }

  @Override
  public void insert(final BeaconUUID beaconUUID) {
    // Throws if this blocking call is made from within a suspending Room transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfBeaconUUID.insert(beaconUUID);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken before the transaction begins and handed back only after it
    // ends.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released in finally, even when the delete throws, so the next deleteAll can reuse the
      // statement.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public BeaconUUID loadAll() {
    // An empty table gives null.
    final String _sql = "select * from BeaconUUID limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Throws if the result has no uuid column, rather than reading from a wrong index.
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final BeaconUUID _result;
      // Only the first row is read, and the query already limits the result to one row.
      if(_cursor.moveToFirst()) {
        final List<String> _tmpUuid;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfUuid);
        // The stored string goes back through the same converter, so the list comes out as insert
        // wrote it.
        _tmpUuid = __converters.stringToStringList(_tmp);
        _result = new BeaconUUID(_tmpUuid);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Both the cursor and the pooled query object are returned, whether or not reading threw.
      _statement.release();
    }
  }
}
