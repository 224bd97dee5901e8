/*
 * Maps rows of the SQLite `Store` table to `Store` objects and back, using Room's `RoomDatabase`
 * for statements, cursors and transactions. The constructor builds three entity adapters and one
 * shared statement. The insert adapter writes all 18 columns, the delete adapter matches on
 * aeonId, the update adapter rewrites every column of the row keyed by aeonId, and the shared
 * statement empties the table. Each write method runs its adapter inside one transaction, so a
 * batch is committed only if every row succeeds. Each read method binds its arguments into a
 * pooled `RoomSQLiteQuery`, resolves column indexes by name once, copies every row into a new
 * `Store`, and closes the cursor and releases the query in `finally`.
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

import java.util.ArrayList;
import java.util.List;

import jp.zenvolix.aeon_okaimono.db.entity.Store;

/**
 * The adapter fields are declared with raw types, so calls such as `insert(stores)` are unchecked;
 * this annotation silences those warnings for the whole class.
 */
@SuppressWarnings("unchecked")
public final class StoreDao_Impl implements StoreDao {
  /**
   * The database every statement here is compiled against; it also owns the transaction that each
   * write method opens and closes.
   */
  private final RoomDatabase __db;

  /**
   * Writes whole `Store` rows. Because of `OR ABORT`, a row that breaks a table constraint throws,
   * and `insert` then skips `setTransactionSuccessful`, so the earlier rows of the same batch are
   * rolled back too.
   */
  private final EntityInsertionAdapter __insertionAdapterOfStore;

  /**
   * Removes rows by aeonId alone; every other field of the `Store` passed in is ignored.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfStore;

  /**
   * Rewrites all 18 columns of the row whose aeonId equals the entity's aeonId.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfStore;

  /**
   * Compiled once and handed out by `acquire`/`release`, so repeated `deleteAll` calls reuse one
   * prepared statement instead of recompiling it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public StoreDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The anonymous adapter supplies only the SQL and the binding; the base class prepares the
    // statement and runs it for each entity.
    this.__insertionAdapterOfStore = new EntityInsertionAdapter<Store>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the placeholder index of each field in `bind`. For example,
        // `lat` is the 10th column, so it is bound at index 10 with `bindDouble`.
        return "INSERT OR ABORT INTO `Store` (`aeonId`,`name`,`nameKana`,`zip`,`address`,`prefId`,`prefName`,`tel`,`url`,`lat`,`lng`,`flyerUrl`,`newsUrl`,`corporationCode`,`companyCode`,`divisionCode`,`opCorpCode`,`subclassCode`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Store value) {
        // Placeholder 1 takes aeonId with no null branch. Every nullable field below gets its own
        // branch, because passing a null boxed `Integer` or `Double` straight to
        // `bindLong`/`bindDouble` would throw a `NullPointerException` on unboxing.
        stmt.bindLong(1, value.getAeonId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getNameKana() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getNameKana());
        }
        if (value.getZip() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getZip());
        }
        if (value.getAddress() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAddress());
        }
        // The prefId getter is null-checked here, so it is a boxed number; a non-null value is
        // widened to long for `bindLong`.
        if (value.getPrefId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getPrefId());
        }
        if (value.getPrefName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getPrefName());
        }
        if (value.getTel() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getTel());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getUrl());
        }
        // A null latitude or longitude is stored as SQL NULL. Such a row can never satisfy the
        // range comparisons in `findByLocation`, because a comparison with NULL is never true.
        if (value.getLat() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindDouble(10, value.getLat());
        }
        if (value.getLng() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindDouble(11, value.getLng());
        }
        if (value.getFlyerUrl() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getFlyerUrl());
        }
        if (value.getNewsUrl() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getNewsUrl());
        }
        if (value.getCorporationCode() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getCorporationCode());
        }
        if (value.getCompanyCode() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getCompanyCode());
        }
        if (value.getDivisionCode() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getDivisionCode());
        }
        if (value.getOpCorpCode() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getOpCorpCode());
        }
        // A NULL subclassCode likewise never equals the argument in `findByPrefIdAndSubclassCode`,
        // so that query skips such rows.
        if (value.getSubclassCode() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindLong(18, value.getSubclassCode());
        }
      }
    };
    this.__deletionAdapterOfStore = new EntityDeletionOrUpdateAdapter<Store>(__db) {
      @Override
      public String createQuery() {
        // Only the key is bound, so the statement has a single placeholder.
        return "DELETE FROM `Store` WHERE `aeonId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Store value) {
        stmt.bindLong(1, value.getAeonId());
      }
    };
    // The update adapter binds the same 18 columns in the same order as the insert adapter, plus
    // one trailing key placeholder.
    this.__updateAdapterOfStore = new EntityDeletionOrUpdateAdapter<Store>(__db) {
      @Override
      public String createQuery() {
        // Nineteen placeholders: 18 for the `SET` list and one for the `WHERE` key. `OR ABORT`
        // makes a constraint violation throw instead of being silently resolved.
        return "UPDATE OR ABORT `Store` SET `aeonId` = ?,`name` = ?,`nameKana` = ?,`zip` = ?,`address` = ?,`prefId` = ?,`prefName` = ?,`tel` = ?,`url` = ?,`lat` = ?,`lng` = ?,`flyerUrl` = ?,`newsUrl` = ?,`corporationCode` = ?,`companyCode` = ?,`divisionCode` = ?,`opCorpCode` = ?,`subclassCode` = ? WHERE `aeonId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Store value) {
        // Placeholders 1 to 18 mirror the insert binding exactly, so a change to one mapping must
        // be made in both adapters.
        stmt.bindLong(1, value.getAeonId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getNameKana() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getNameKana());
        }
        if (value.getZip() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getZip());
        }
        if (value.getAddress() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAddress());
        }
        if (value.getPrefId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getPrefId());
        }
        if (value.getPrefName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getPrefName());
        }
        if (value.getTel() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getTel());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getUrl());
        }
        if (value.getLat() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindDouble(10, value.getLat());
        }
        if (value.getLng() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindDouble(11, value.getLng());
        }
        if (value.getFlyerUrl() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getFlyerUrl());
        }
        if (value.getNewsUrl() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getNewsUrl());
        }
        if (value.getCorporationCode() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getCorporationCode());
        }
        if (value.getCompanyCode() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getCompanyCode());
        }
        if (value.getDivisionCode() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getDivisionCode());
        }
        if (value.getOpCorpCode() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getOpCorpCode());
        }
        if (value.getSubclassCode() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindLong(18, value.getSubclassCode());
        }
        // The `WHERE` key is the same aeonId bound at placeholder 1. An update therefore never
        // changes a row's aeonId, and a `Store` whose aeonId has no row updates nothing without
        // raising an error.
        stmt.bindLong(19, value.getAeonId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // SQLite table names are case-insensitive, so lowercase `store` names the same table as
        // `Store`. With no `WHERE` clause, every row is removed.
        String _query = "delete from store";
        return _query;
      }
    };
  }

  /**
   * Inserts the given stores in array order inside one transaction. With zero arguments, the
   * transaction opens and commits without writing anything.
   */
  @Override
  public void insert(Store... stores) {
    // Room's check that this blocking call is not made while a suspending transaction is in
    // progress. Each public method here performs it before touching the database.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfStore.insert(stores);
      // This call is reached only if every row was inserted. If it is missing, `endTransaction`
      // rolls back the whole batch.
      __db.setTransactionSuccessful();
    } finally {
      // Ends the transaction in `finally`, so the database is never left in an open transaction
      // after an exception.
      __db.endTransaction();
    }
  }

  /**
   * Deletes each given store by aeonId in one transaction. The affected-row count from
   * `handleMultiple` is discarded, so stores with no matching row are passed over silently.
   */
  @Override
  public void delete(Store... stores) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfStore.handleMultiple(stores);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Updates each given store by aeonId in one transaction. As with `delete`, the count of rows
   * actually changed is not returned.
   */
  @Override
  public void update(Store... stores) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfStore.handleMultiple(stores);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Empties the table. The statement is acquired before the transaction begins and is released
   * only after the transaction ends.
   */
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The number of deleted rows returned here is not used; an already empty table simply
      // deletes nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing in `finally` returns the shared statement even when the delete throws, so later
      // `deleteAll` calls can reuse it.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Returns the row with the given aeonId, or null when there is none. If several rows match, only
   * the first one the cursor yields is used.
   */
  @Override
  public Store findByAeonId(int aeonId) {
    final String _sql = "select * from Store where aeonId=?";
    // Borrows a pooled query sized for one argument. It must be released in the `finally` below,
    // or it is never returned to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, aeonId);
    __db.assertNotSuspendingTransaction();
    // `false` leaves the cursor as SQLite returns it rather than copying it, and `null` passes no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column index is looked up by name once, before any row is read.
      // `getColumnIndexOrThrow` throws if a column is missing, so a schema mismatch fails instead
      // of silently reading the wrong column.
      final int _cursorIndexOfAeonId = CursorUtil.getColumnIndexOrThrow(_cursor, "aeonId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfNameKana = CursorUtil.getColumnIndexOrThrow(_cursor, "nameKana");
      final int _cursorIndexOfZip = CursorUtil.getColumnIndexOrThrow(_cursor, "zip");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfPrefId = CursorUtil.getColumnIndexOrThrow(_cursor, "prefId");
      final int _cursorIndexOfPrefName = CursorUtil.getColumnIndexOrThrow(_cursor, "prefName");
      final int _cursorIndexOfTel = CursorUtil.getColumnIndexOrThrow(_cursor, "tel");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
      final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
      final int _cursorIndexOfFlyerUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "flyerUrl");
      final int _cursorIndexOfNewsUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "newsUrl");
      final int _cursorIndexOfCorporationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "corporationCode");
      final int _cursorIndexOfCompanyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "companyCode");
      final int _cursorIndexOfDivisionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "divisionCode");
      final int _cursorIndexOfOpCorpCode = CursorUtil.getColumnIndexOrThrow(_cursor, "opCorpCode");
      final int _cursorIndexOfSubclassCode = CursorUtil.getColumnIndexOrThrow(_cursor, "subclassCode");
      final Store _result;
      // An empty result leaves `moveToFirst` false and yields null; rows after the first are never
      // read.
      if(_cursor.moveToFirst()) {
        final int _tmpAeonId;
        // aeonId is read into a primitive int with no null check, matching how it is bound on
        // insert.
        _tmpAeonId = _cursor.getInt(_cursorIndexOfAeonId);
        final String _tmpName;
        // `getString` is used without an `isNull` check, unlike the boxed numeric columns; its
        // result is passed to `Store` as is.
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpNameKana;
        _tmpNameKana = _cursor.getString(_cursorIndexOfNameKana);
        final String _tmpZip;
        _tmpZip = _cursor.getString(_cursorIndexOfZip);
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        final Integer _tmpPrefId;
        // `isNull` is checked first so that a NULL prefId comes back as null, not as whatever
        // `getInt` yields for a NULL column. The same pattern guards lat, lng and subclassCode.
        if (_cursor.isNull(_cursorIndexOfPrefId)) {
          _tmpPrefId = null;
        } else {
          _tmpPrefId = _cursor.getInt(_cursorIndexOfPrefId);
        }
        final String _tmpPrefName;
        _tmpPrefName = _cursor.getString(_cursorIndexOfPrefName);
        final String _tmpTel;
        _tmpTel = _cursor.getString(_cursorIndexOfTel);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        final Double _tmpLat;
        if (_cursor.isNull(_cursorIndexOfLat)) {
          _tmpLat = null;
        } else {
          _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
        }
        final Double _tmpLng;
        if (_cursor.isNull(_cursorIndexOfLng)) {
          _tmpLng = null;
        } else {
          _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
        }
        final String _tmpFlyerUrl;
        _tmpFlyerUrl = _cursor.getString(_cursorIndexOfFlyerUrl);
        final String _tmpNewsUrl;
        _tmpNewsUrl = _cursor.getString(_cursorIndexOfNewsUrl);
        final String _tmpCorporationCode;
        _tmpCorporationCode = _cursor.getString(_cursorIndexOfCorporationCode);
        final String _tmpCompanyCode;
        _tmpCompanyCode = _cursor.getString(_cursorIndexOfCompanyCode);
        final String _tmpDivisionCode;
        _tmpDivisionCode = _cursor.getString(_cursorIndexOfDivisionCode);
        final String _tmpOpCorpCode;
        _tmpOpCorpCode = _cursor.getString(_cursorIndexOfOpCorpCode);
        final Integer _tmpSubclassCode;
        if (_cursor.isNull(_cursorIndexOfSubclassCode)) {
          _tmpSubclassCode = null;
        } else {
          _tmpSubclassCode = _cursor.getInt(_cursorIndexOfSubclassCode);
        }
        // The constructor arguments follow the same 18-column order as the insert statement.
        // Reordering either side without the other would put values into the wrong fields.
        _result = new Store(_tmpAeonId,_tmpName,_tmpNameKana,_tmpZip,_tmpAddress,_tmpPrefId,_tmpPrefName,_tmpTel,_tmpUrl,_tmpLat,_tmpLng,_tmpFlyerUrl,_tmpNewsUrl,_tmpCorporationCode,_tmpCompanyCode,_tmpDivisionCode,_tmpOpCorpCode,_tmpSubclassCode);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query is released, and both happen even if reading a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the stores inside an inclusive latitude/longitude box. For example, latA=35.0,
   * latB=36.0, lngA=139.0, lngB=140.0 keeps rows with 35.0 ≤ lat ≤ 36.0 and 139.0 ≤ lng ≤ 140.0.
   * If latA > latB or lngA > lngB, nothing matches.
   */
  @Override
  public List<Store> findByLocation(double latA, double latB, double lngA, double lngB) {
    // The row with aeonId 23030 is always excluded, and rows with NULL lat or lng can never match.
    // There is no `ORDER BY`, so result order is whatever SQLite returns.
    final String _sql = "select * from Store where lat >= ? and lat <= ? and lng >= ? and lng <= ? and not aeonId=23030";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    // Arguments are bound in parameter order: each "A" value is the lower (`>=`) bound and each
    // "B" value is the upper (`<=`) bound.
    int _argIndex = 1;
    _statement.bindDouble(_argIndex, latA);
    _argIndex = 2;
    _statement.bindDouble(_argIndex, latB);
    _argIndex = 3;
    _statement.bindDouble(_argIndex, lngA);
    _argIndex = 4;
    _statement.bindDouble(_argIndex, lngB);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAeonId = CursorUtil.getColumnIndexOrThrow(_cursor, "aeonId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfNameKana = CursorUtil.getColumnIndexOrThrow(_cursor, "nameKana");
      final int _cursorIndexOfZip = CursorUtil.getColumnIndexOrThrow(_cursor, "zip");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfPrefId = CursorUtil.getColumnIndexOrThrow(_cursor, "prefId");
      final int _cursorIndexOfPrefName = CursorUtil.getColumnIndexOrThrow(_cursor, "prefName");
      final int _cursorIndexOfTel = CursorUtil.getColumnIndexOrThrow(_cursor, "tel");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
      final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
      final int _cursorIndexOfFlyerUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "flyerUrl");
      final int _cursorIndexOfNewsUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "newsUrl");
      final int _cursorIndexOfCorporationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "corporationCode");
      final int _cursorIndexOfCompanyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "companyCode");
      final int _cursorIndexOfDivisionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "divisionCode");
      final int _cursorIndexOfOpCorpCode = CursorUtil.getColumnIndexOrThrow(_cursor, "opCorpCode");
      final int _cursorIndexOfSubclassCode = CursorUtil.getColumnIndexOrThrow(_cursor, "subclassCode");
      // The list is presized to the cursor's row count, so it does not grow while being filled.
      final List<Store> _result = new ArrayList<Store>(_cursor.getCount());
      // The cursor starts before the first row, so `moveToNext` visits each row exactly once. An
      // empty result returns an empty list, never null.
      while(_cursor.moveToNext()) {
        final Store _item;
        final int _tmpAeonId;
        _tmpAeonId = _cursor.getInt(_cursorIndexOfAeonId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpNameKana;
        _tmpNameKana = _cursor.getString(_cursorIndexOfNameKana);
        final String _tmpZip;
        _tmpZip = _cursor.getString(_cursorIndexOfZip);
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        final Integer _tmpPrefId;
        if (_cursor.isNull(_cursorIndexOfPrefId)) {
          _tmpPrefId = null;
        } else {
          _tmpPrefId = _cursor.getInt(_cursorIndexOfPrefId);
        }
        final String _tmpPrefName;
        _tmpPrefName = _cursor.getString(_cursorIndexOfPrefName);
        final String _tmpTel;
        _tmpTel = _cursor.getString(_cursorIndexOfTel);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        final Double _tmpLat;
        if (_cursor.isNull(_cursorIndexOfLat)) {
          _tmpLat = null;
        } else {
          _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
        }
        final Double _tmpLng;
        if (_cursor.isNull(_cursorIndexOfLng)) {
          _tmpLng = null;
        } else {
          _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
        }
        final String _tmpFlyerUrl;
        _tmpFlyerUrl = _cursor.getString(_cursorIndexOfFlyerUrl);
        final String _tmpNewsUrl;
        _tmpNewsUrl = _cursor.getString(_cursorIndexOfNewsUrl);
        final String _tmpCorporationCode;
        _tmpCorporationCode = _cursor.getString(_cursorIndexOfCorporationCode);
        final String _tmpCompanyCode;
        _tmpCompanyCode = _cursor.getString(_cursorIndexOfCompanyCode);
        final String _tmpDivisionCode;
        _tmpDivisionCode = _cursor.getString(_cursorIndexOfDivisionCode);
        final String _tmpOpCorpCode;
        _tmpOpCorpCode = _cursor.getString(_cursorIndexOfOpCorpCode);
        final Integer _tmpSubclassCode;
        if (_cursor.isNull(_cursorIndexOfSubclassCode)) {
          _tmpSubclassCode = null;
        } else {
          _tmpSubclassCode = _cursor.getInt(_cursorIndexOfSubclassCode);
        }
        _item = new Store(_tmpAeonId,_tmpName,_tmpNameKana,_tmpZip,_tmpAddress,_tmpPrefId,_tmpPrefName,_tmpTel,_tmpUrl,_tmpLat,_tmpLng,_tmpFlyerUrl,_tmpNewsUrl,_tmpCorporationCode,_tmpCompanyCode,_tmpDivisionCode,_tmpOpCorpCode,_tmpSubclassCode);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every store with the given prefId except aeonId 23030, in ascending aeonId order.
   */
  @Override
  public List<Store> findByPrefId(int prefId) {
    final String _sql = "select * from Store where prefId=? and not aeonId=23030 order by aeonId";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int prefId is bound with `bindLong`; the column itself is read back as a nullable
    // `Integer`.
    _statement.bindLong(_argIndex, prefId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAeonId = CursorUtil.getColumnIndexOrThrow(_cursor, "aeonId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfNameKana = CursorUtil.getColumnIndexOrThrow(_cursor, "nameKana");
      final int _cursorIndexOfZip = CursorUtil.getColumnIndexOrThrow(_cursor, "zip");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfPrefId = CursorUtil.getColumnIndexOrThrow(_cursor, "prefId");
      final int _cursorIndexOfPrefName = CursorUtil.getColumnIndexOrThrow(_cursor, "prefName");
      final int _cursorIndexOfTel = CursorUtil.getColumnIndexOrThrow(_cursor, "tel");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
      final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
      final int _cursorIndexOfFlyerUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "flyerUrl");
      final int _cursorIndexOfNewsUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "newsUrl");
      final int _cursorIndexOfCorporationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "corporationCode");
      final int _cursorIndexOfCompanyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "companyCode");
      final int _cursorIndexOfDivisionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "divisionCode");
      final int _cursorIndexOfOpCorpCode = CursorUtil.getColumnIndexOrThrow(_cursor, "opCorpCode");
      final int _cursorIndexOfSubclassCode = CursorUtil.getColumnIndexOrThrow(_cursor, "subclassCode");
      final List<Store> _result = new ArrayList<Store>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Store _item;
        final int _tmpAeonId;
        _tmpAeonId = _cursor.getInt(_cursorIndexOfAeonId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpNameKana;
        _tmpNameKana = _cursor.getString(_cursorIndexOfNameKana);
        final String _tmpZip;
        _tmpZip = _cursor.getString(_cursorIndexOfZip);
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        final Integer _tmpPrefId;
        if (_cursor.isNull(_cursorIndexOfPrefId)) {
          _tmpPrefId = null;
        } else {
          _tmpPrefId = _cursor.getInt(_cursorIndexOfPrefId);
        }
        final String _tmpPrefName;
        _tmpPrefName = _cursor.getString(_cursorIndexOfPrefName);
        final String _tmpTel;
        _tmpTel = _cursor.getString(_cursorIndexOfTel);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        final Double _tmpLat;
        if (_cursor.isNull(_cursorIndexOfLat)) {
          _tmpLat = null;
        } else {
          _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
        }
        final Double _tmpLng;
        if (_cursor.isNull(_cursorIndexOfLng)) {
          _tmpLng = null;
        } else {
          _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
        }
        final String _tmpFlyerUrl;
        _tmpFlyerUrl = _cursor.getString(_cursorIndexOfFlyerUrl);
        final String _tmpNewsUrl;
        _tmpNewsUrl = _cursor.getString(_cursorIndexOfNewsUrl);
        final String _tmpCorporationCode;
        _tmpCorporationCode = _cursor.getString(_cursorIndexOfCorporationCode);
        final String _tmpCompanyCode;
        _tmpCompanyCode = _cursor.getString(_cursorIndexOfCompanyCode);
        final String _tmpDivisionCode;
        _tmpDivisionCode = _cursor.getString(_cursorIndexOfDivisionCode);
        final String _tmpOpCorpCode;
        _tmpOpCorpCode = _cursor.getString(_cursorIndexOfOpCorpCode);
        final Integer _tmpSubclassCode;
        if (_cursor.isNull(_cursorIndexOfSubclassCode)) {
          _tmpSubclassCode = null;
        } else {
          _tmpSubclassCode = _cursor.getInt(_cursorIndexOfSubclassCode);
        }
        _item = new Store(_tmpAeonId,_tmpName,_tmpNameKana,_tmpZip,_tmpAddress,_tmpPrefId,_tmpPrefName,_tmpTel,_tmpUrl,_tmpLat,_tmpLng,_tmpFlyerUrl,_tmpNewsUrl,_tmpCorporationCode,_tmpCompanyCode,_tmpDivisionCode,_tmpOpCorpCode,_tmpSubclassCode);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns stores matching both prefId and subclassCode, in ascending aeonId order. Unlike
   * `findByPrefId`, there is no aeonId exclusion, so a matching row with aeonId 23030 is included.
   */
  @Override
  public List<Store> findByPrefIdAndSubclassCode(int prefId, int subclassCode) {
    final String _sql = "select * from Store where prefId=? and subclassCode=? order by aeonId";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // prefId goes to placeholder 1 and subclassCode to placeholder 2, in the order they appear in
    // the SQL.
    _statement.bindLong(_argIndex, prefId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, subclassCode);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAeonId = CursorUtil.getColumnIndexOrThrow(_cursor, "aeonId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfNameKana = CursorUtil.getColumnIndexOrThrow(_cursor, "nameKana");
      final int _cursorIndexOfZip = CursorUtil.getColumnIndexOrThrow(_cursor, "zip");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfPrefId = CursorUtil.getColumnIndexOrThrow(_cursor, "prefId");
      final int _cursorIndexOfPrefName = CursorUtil.getColumnIndexOrThrow(_cursor, "prefName");
      final int _cursorIndexOfTel = CursorUtil.getColumnIndexOrThrow(_cursor, "tel");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
      final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
      final int _cursorIndexOfFlyerUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "flyerUrl");
      final int _cursorIndexOfNewsUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "newsUrl");
      final int _cursorIndexOfCorporationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "corporationCode");
      final int _cursorIndexOfCompanyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "companyCode");
      final int _cursorIndexOfDivisionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "divisionCode");
      final int _cursorIndexOfOpCorpCode = CursorUtil.getColumnIndexOrThrow(_cursor, "opCorpCode");
      final int _cursorIndexOfSubclassCode = CursorUtil.getColumnIndexOrThrow(_cursor, "subclassCode");
      final List<Store> _result = new ArrayList<Store>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Store _item;
        final int _tmpAeonId;
        _tmpAeonId = _cursor.getInt(_cursorIndexOfAeonId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpNameKana;
        _tmpNameKana = _cursor.getString(_cursorIndexOfNameKana);
        final String _tmpZip;
        _tmpZip = _cursor.getString(_cursorIndexOfZip);
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        final Integer _tmpPrefId;
        if (_cursor.isNull(_cursorIndexOfPrefId)) {
          _tmpPrefId = null;
        } else {
          _tmpPrefId = _cursor.getInt(_cursorIndexOfPrefId);
        }
        final String _tmpPrefName;
        _tmpPrefName = _cursor.getString(_cursorIndexOfPrefName);
        final String _tmpTel;
        _tmpTel = _cursor.getString(_cursorIndexOfTel);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        final Double _tmpLat;
        if (_cursor.isNull(_cursorIndexOfLat)) {
          _tmpLat = null;
        } else {
          _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
        }
        final Double _tmpLng;
        if (_cursor.isNull(_cursorIndexOfLng)) {
          _tmpLng = null;
        } else {
          _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
        }
        final String _tmpFlyerUrl;
        _tmpFlyerUrl = _cursor.getString(_cursorIndexOfFlyerUrl);
        final String _tmpNewsUrl;
        _tmpNewsUrl = _cursor.getString(_cursorIndexOfNewsUrl);
        final String _tmpCorporationCode;
        _tmpCorporationCode = _cursor.getString(_cursorIndexOfCorporationCode);
        final String _tmpCompanyCode;
        _tmpCompanyCode = _cursor.getString(_cursorIndexOfCompanyCode);
        final String _tmpDivisionCode;
        _tmpDivisionCode = _cursor.getString(_cursorIndexOfDivisionCode);
        final String _tmpOpCorpCode;
        _tmpOpCorpCode = _cursor.getString(_cursorIndexOfOpCorpCode);
        final Integer _tmpSubclassCode;
        if (_cursor.isNull(_cursorIndexOfSubclassCode)) {
          _tmpSubclassCode = null;
        } else {
          _tmpSubclassCode = _cursor.getInt(_cursorIndexOfSubclassCode);
        }
        _item = new Store(_tmpAeonId,_tmpName,_tmpNameKana,_tmpZip,_tmpAddress,_tmpPrefId,_tmpPrefName,_tmpTel,_tmpUrl,_tmpLat,_tmpLng,_tmpFlyerUrl,_tmpNewsUrl,_tmpCorporationCode,_tmpCompanyCode,_tmpDivisionCode,_tmpOpCorpCode,_tmpSubclassCode);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns stores whose name, nameKana, prefName, address or tel matches the pattern `q` under
   * SQL `LIKE`, in aeonId order. No wildcards are added here, so q "%abc%" finds substrings while
   * plain "abc" must equal the whole value (case-insensitively for ASCII letters).
   */
  @Override
  public List<Store> search(String q) {
    // The parentheses make the aeonId exclusion apply to all five matches. Without them, `AND`
    // binds tighter than `OR`, and only the `tel` match would be filtered.
    final String _sql = "select * from Store where (name like ? or nameKana like ? or prefName like ? or address like ? or tel like ?) and not aeonId=23030 order by aeonId";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    // The same value fills all five placeholders. A null `q` binds NULL, and `LIKE NULL` is never
    // true, so the method then returns an empty list.
    if (q == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, q);
    }
    _argIndex = 2;
    if (q == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, q);
    }
    _argIndex = 3;
    if (q == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, q);
    }
    _argIndex = 4;
    if (q == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, q);
    }
    _argIndex = 5;
    if (q == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, q);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAeonId = CursorUtil.getColumnIndexOrThrow(_cursor, "aeonId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfNameKana = CursorUtil.getColumnIndexOrThrow(_cursor, "nameKana");
      final int _cursorIndexOfZip = CursorUtil.getColumnIndexOrThrow(_cursor, "zip");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfPrefId = CursorUtil.getColumnIndexOrThrow(_cursor, "prefId");
      final int _cursorIndexOfPrefName = CursorUtil.getColumnIndexOrThrow(_cursor, "prefName");
      final int _cursorIndexOfTel = CursorUtil.getColumnIndexOrThrow(_cursor, "tel");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
      final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
      final int _cursorIndexOfFlyerUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "flyerUrl");
      final int _cursorIndexOfNewsUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "newsUrl");
      final int _cursorIndexOfCorporationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "corporationCode");
      final int _cursorIndexOfCompanyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "companyCode");
      final int _cursorIndexOfDivisionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "divisionCode");
      final int _cursorIndexOfOpCorpCode = CursorUtil.getColumnIndexOrThrow(_cursor, "opCorpCode");
      final int _cursorIndexOfSubclassCode = CursorUtil.getColumnIndexOrThrow(_cursor, "subclassCode");
      // Rows are materialized exactly as in the other list queries; only the bound arguments and
      // the `WHERE` clause differ.
      final List<Store> _result = new ArrayList<Store>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Store _item;
        final int _tmpAeonId;
        _tmpAeonId = _cursor.getInt(_cursorIndexOfAeonId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpNameKana;
        _tmpNameKana = _cursor.getString(_cursorIndexOfNameKana);
        final String _tmpZip;
        _tmpZip = _cursor.getString(_cursorIndexOfZip);
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        final Integer _tmpPrefId;
        if (_cursor.isNull(_cursorIndexOfPrefId)) {
          _tmpPrefId = null;
        } else {
          _tmpPrefId = _cursor.getInt(_cursorIndexOfPrefId);
        }
        final String _tmpPrefName;
        _tmpPrefName = _cursor.getString(_cursorIndexOfPrefName);
        final String _tmpTel;
        _tmpTel = _cursor.getString(_cursorIndexOfTel);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        final Double _tmpLat;
        if (_cursor.isNull(_cursorIndexOfLat)) {
          _tmpLat = null;
        } else {
          _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
        }
        final Double _tmpLng;
        if (_cursor.isNull(_cursorIndexOfLng)) {
          _tmpLng = null;
        } else {
          _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
        }
        final String _tmpFlyerUrl;
        _tmpFlyerUrl = _cursor.getString(_cursorIndexOfFlyerUrl);
        final String _tmpNewsUrl;
        _tmpNewsUrl = _cursor.getString(_cursorIndexOfNewsUrl);
        final String _tmpCorporationCode;
        _tmpCorporationCode = _cursor.getString(_cursorIndexOfCorporationCode);
        final String _tmpCompanyCode;
        _tmpCompanyCode = _cursor.getString(_cursorIndexOfCompanyCode);
        final String _tmpDivisionCode;
        _tmpDivisionCode = _cursor.getString(_cursorIndexOfDivisionCode);
        final String _tmpOpCorpCode;
        _tmpOpCorpCode = _cursor.getString(_cursorIndexOfOpCorpCode);
        final Integer _tmpSubclassCode;
        if (_cursor.isNull(_cursorIndexOfSubclassCode)) {
          _tmpSubclassCode = null;
        } else {
          _tmpSubclassCode = _cursor.getInt(_cursorIndexOfSubclassCode);
        }
        _item = new Store(_tmpAeonId,_tmpName,_tmpNameKana,_tmpZip,_tmpAddress,_tmpPrefId,_tmpPrefName,_tmpTel,_tmpUrl,_tmpLat,_tmpLng,_tmpFlyerUrl,_tmpNewsUrl,_tmpCorporationCode,_tmpCompanyCode,_tmpDivisionCode,_tmpOpCorpCode,_tmpSubclassCode);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Counts every row in the table, including aeonId 23030, which several finders exclude.
   */
  @Override
  public int count() {
    final String _sql = "select count(*) from Store";
    // An argument count of 0 means the pooled query has no placeholders to bind.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // `count(*)` always yields one row, so the else branch returning 0 is only a fallback for a
      // cursor with no rows.
      if(_cursor.moveToFirst()) {
        // Column 0 is the single aggregate column of the query.
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
