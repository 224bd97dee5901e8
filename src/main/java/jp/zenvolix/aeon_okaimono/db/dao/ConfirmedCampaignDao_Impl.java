/*
 * Implements ConfirmedCampaignDao on a RoomDatabase, using a fixed insert adapter, a reused delete
 * statement and a plain select. Each row holds a primitive int campaign id and two nullable
 * integers, entry state and possible entry count. A null is written as SQL NULL and read back as
 * null, never as zero. insert and deleteAll each run inside a transaction that is committed only
 * after the statement succeeds. loadAll reads outside a transaction and always closes its cursor
 * and releases its query.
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

import java.util.ArrayList;
import java.util.List;

import jp.zenvolix.aeon_okaimono.db.entity.ConfirmedCampaign;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ConfirmedCampaignDao_Impl implements ConfirmedCampaignDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ConfirmedCampaign> __insertionAdapterOfConfirmedCampaign;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ConfirmedCampaignDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfConfirmedCampaign = new EntityInsertionAdapter<ConfirmedCampaign>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT, a row that breaks a table constraint makes insert throw and its
        // transaction roll back.
        return "INSERT OR ABORT INTO `ConfirmedCampaign` (`campaignId`,`entryState`,`entryPossibleCount`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ConfirmedCampaign value) {
        // campaignId is a primitive and is bound with no null check, so it is always written as a
        // number.
        stmt.bindLong(1, value.getCampaignId());
        // Null is kept apart from 0: a campaign with no entry state is stored as NULL, not as 0.
        if (value.getEntryState() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getEntryState());
        }
        if (value.getEntryPossibleCount() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getEntryPossibleCount());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from ConfirmedCampaign";
        return _query;
      }
    };
  }

  @Override
  public void insert(final ConfirmedCampaign confirmedCampaign) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfConfirmedCampaign.insert(confirmedCampaign);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared delete statement is taken before the transaction and handed back in finally,
    // after the transaction ends.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<ConfirmedCampaign> loadAll() {
    final String _sql = "select * from ConfirmedCampaign";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before the loop, and the lookup throws if a
      // column is missing.
      final int _cursorIndexOfCampaignId = CursorUtil.getColumnIndexOrThrow(_cursor, "campaignId");
      final int _cursorIndexOfEntryState = CursorUtil.getColumnIndexOrThrow(_cursor, "entryState");
      final int _cursorIndexOfEntryPossibleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "entryPossibleCount");
      // Sized from the row count up front. An empty table gives an empty list, not null.
      final List<ConfirmedCampaign> _result = new ArrayList<ConfirmedCampaign>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ConfirmedCampaign _item;
        final int _tmpCampaignId;
        _tmpCampaignId = _cursor.getInt(_cursorIndexOfCampaignId);
        final Integer _tmpEntryState;
        // isNull is checked first, because getInt on a NULL column yields 0 and would turn a
        // missing value into zero.
        if (_cursor.isNull(_cursorIndexOfEntryState)) {
          _tmpEntryState = null;
        } else {
          _tmpEntryState = _cursor.getInt(_cursorIndexOfEntryState);
        }
        final Integer _tmpEntryPossibleCount;
        if (_cursor.isNull(_cursorIndexOfEntryPossibleCount)) {
          _tmpEntryPossibleCount = null;
        } else {
          _tmpEntryPossibleCount = _cursor.getInt(_cursorIndexOfEntryPossibleCount);
        }
        // Example: a row (5, NULL, 3) becomes ConfirmedCampaign(5, null, 3).
        _item = new ConfirmedCampaign(_tmpCampaignId,_tmpEntryState,_tmpEntryPossibleCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
