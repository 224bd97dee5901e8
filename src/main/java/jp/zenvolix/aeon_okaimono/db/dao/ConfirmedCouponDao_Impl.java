/*
 * Implements ConfirmedCouponDao on a RoomDatabase. Each coupon id is stored as text, and its
 * confirm date as a long timestamp converted by Converters. The id lookup builds its SQL at call
 * time, with one placeholder per requested id, and binds the ids in list order, so the statement
 * text changes with the length of the list. insert and deleteAll run in transactions that are
 * committed only when the statement succeeds. The lookup runs one query and always closes its
 * cursor and releases its statement.
 */
package jp.zenvolix.aeon_okaimono.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.zenvolix.aeon_okaimono.db.Converters;
import jp.zenvolix.aeon_okaimono.db.entity.ConfirmedCoupon;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ConfirmedCouponDao_Impl implements ConfirmedCouponDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ConfirmedCoupon> __insertionAdapterOfConfirmedCoupon;

  // Shared by bind and loadByCouponIds, so dates are written and read with the same mapping.
  private final Converters __converters = new Converters();

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ConfirmedCouponDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfConfirmedCoupon = new EntityInsertionAdapter<ConfirmedCoupon>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `ConfirmedCoupon` (`couponId`,`confirmDate`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ConfirmedCoupon value) {
        // A null coupon id is stored as SQL NULL.
        if (value.getCouponId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCouponId());
        }
        final Long _tmp;
        // The date goes through the converter, and a null result is stored as NULL rather than as
        // a number.
        _tmp = __converters.dateToTimestamp(value.getConfirmDate());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from ConfirmedCoupon";
        return _query;
      }
    };
  }

  @Override
  public void insert(final ConfirmedCoupon confirmedCoupon) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfConfirmedCoupon.insert(confirmedCoupon);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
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
  public List<ConfirmedCoupon> loadByCouponIds(final List<String> couponIds) {
    // One placeholder per id; an empty list gives "in ()", which matches nothing.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("select * from ConfirmedCoupon where couponId in (");
    // Example: the ids ["A", "B", "C"] give three placeholders, "in (?,?,?)", and three bound
    // arguments.
    final int _inputSize = couponIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the id count, because the query has no other parameters.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    // SQLite argument indexes start at 1.
    int _argIndex = 1;
    for (String _item : couponIds) {
      // A null id is bound as NULL. In SQL, couponId in (NULL) is never true, so that id matches
      // no row.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCouponId = CursorUtil.getColumnIndexOrThrow(_cursor, "couponId");
      final int _cursorIndexOfConfirmDate = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmDate");
      // Rows come back in the order SQLite returns them, not in the order of couponIds, and an id
      // with no row is simply absent.
      final List<ConfirmedCoupon> _result = new ArrayList<ConfirmedCoupon>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ConfirmedCoupon _item_1;
        final String _tmpCouponId;
        _tmpCouponId = _cursor.getString(_cursorIndexOfCouponId);
        final Date _tmpConfirmDate;
        final Long _tmp;
        // Checked before getLong, so a NULL date stays null and does not become 0 ms.
        if (_cursor.isNull(_cursorIndexOfConfirmDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfConfirmDate);
        }
        _tmpConfirmDate = __converters.fromTimestamp(_tmp);
        _item_1 = new ConfirmedCoupon(_tmpCouponId,_tmpConfirmDate);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      // The cursor and the pooled query are released whether or not reading threw.
      _statement.release();
    }
  }
}
