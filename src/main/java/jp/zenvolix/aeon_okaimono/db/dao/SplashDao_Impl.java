/*
 * Maps Splash objects to and from rows of the Splash table through Room: three write adapters and
 * one shared DELETE statement are built once in the constructor, and the public methods drive them
 * inside database transactions. Writes turn each Splash into 14 bound values, converting list
 * fields to strings and Date fields to Long timestamps through one Converters instance. Reads run
 * a SELECT, find each column's index by name, and rebuild every row into a Splash with the reverse
 * conversions. Every method needs the RoomDatabase given to the constructor, and each one that
 * holds a cursor or a pooled statement releases it in a finally block.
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
import java.util.Date;
import java.util.List;

import jp.zenvolix.aeon_okaimono.db.Converters;
import jp.zenvolix.aeon_okaimono.db.entity.Splash;

/**
 * Implements the SplashDao queries; the interface's default save method is reused inside its own
 * transaction rather than written out here.
 */
@SuppressWarnings("unchecked")
public final class SplashDao_Impl implements SplashDao {
  /**
   * Database that owns the connection, the transactions and the statement pools used by every
   * method below.
   */
  private final RoomDatabase __db;

  /**
   * Builds and binds the 14-column INSERT; one adapter is reused for every insert call.
   */
  private final EntityInsertionAdapter<Splash> __insertionAdapterOfSplash;

  /**
   * Deletes by primary key only, so a Splash whose other fields are stale still deletes the row
   * with its id.
   */
  private final EntityDeletionOrUpdateAdapter<Splash> __deletionAdapterOfSplash;

  /**
   * Rewrites all 14 columns of the row whose id matches the entity's id.
   */
  private final EntityDeletionOrUpdateAdapter<Splash> __updateAdapterOfSplash;

  /**
   * Single reusable statement for deleteAll; it must be acquired before use and released
   * afterwards so it can be handed out again.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Shared by all adapters and readers, so a stored value is always decoded by the same converter
   * that encoded it.
   */
  private final Converters __converters = new Converters();

  /**
   * Creating the adapters only stores their SQL and bind logic; no statement is compiled against
   * the database until a method first uses one.
   */
  public SplashDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Column order in createQuery must match the bind indices 1 to 14 below; moving a column in
    // one without the other writes values into the wrong columns.
    this.__insertionAdapterOfSplash = new EntityInsertionAdapter<Splash>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict, such as a repeated id, fail that statement with an
        // exception, which then rolls back the whole insert call.
        return "INSERT OR ABORT INTO `Splash` (`id`,`imageUrl`,`genders`,`ages`,`cards`,`dispDatetimeS`,`dispDatetimeE`,`corporationCode`,`companyCode`,`dispCount`,`dispSeconds`,`topFlg`,`registDatetime`,`dispNowCount`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Each nullable field is checked first so a null becomes SQL NULL instead of reaching
      // bindLong or bindString; a null id lets SQLite pick the key if id is the row key.
      @Override
      public void bind(SupportSQLiteStatement stmt, Splash value) {
        // Unboxing a null Integer in bindLong would throw, which is why every boxed field gets
        // this null check.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getImageUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getImageUrl());
        }
        final String _tmp;
        // Lists are stored as one text column; if the converter returns null, the column is stored
        // as NULL.
        _tmp = __converters.intListToString(value.getGenders());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __converters.intListToString(value.getAges());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = __converters.intListToString(value.getCards());
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_2);
        }
        final Long _tmp_3;
        // Dates are stored as the Long timestamp the converter produces, so range queries compare
        // numbers instead of text.
        _tmp_3 = __converters.dateToTimestamp(value.getDispDatetimeS());
        if (_tmp_3 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_3);
        }
        final Long _tmp_4;
        _tmp_4 = __converters.dateToTimestamp(value.getDispDatetimeE());
        if (_tmp_4 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_4);
        }
        if (value.getCorporationCode() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getCorporationCode());
        }
        final String _tmp_5;
        // companyCode is a list of strings, so it goes through the string-list converter rather
        // than the int-list one used for genders, ages and cards.
        _tmp_5 = __converters.stringListToString(value.getCompanyCode());
        if (_tmp_5 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_5);
        }
        if (value.getDispCount() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getDispCount());
        }
        if (value.getDispSeconds() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getDispSeconds());
        }
        if (value.getTopFlg() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getTopFlg());
        }
        final Long _tmp_6;
        _tmp_6 = __converters.dateToTimestamp(value.getRegistDatetime());
        if (_tmp_6 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, _tmp_6);
        }
        if (value.getDispNowCount() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getDispNowCount());
        }
      }
    };
    // Only the id is bound, so two Splash objects with equal ids delete the same row.
    this.__deletionAdapterOfSplash = new EntityDeletionOrUpdateAdapter<Splash>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Splash` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Splash value) {
        // With a null id the WHERE clause becomes id = NULL, which SQL never treats as true, so no
        // row is deleted.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    // The SET list repeats all 14 insert columns and adds the id as a 15th parameter for the WHERE
    // clause.
    this.__updateAdapterOfSplash = new EntityDeletionOrUpdateAdapter<Splash>(__db) {
      @Override
      public String createQuery() {
        // Because id is both set and matched with the same value, the key never changes; OR ABORT
        // stops the call on a constraint conflict.
        return "UPDATE OR ABORT `Splash` SET `id` = ?,`imageUrl` = ?,`genders` = ?,`ages` = ?,`cards` = ?,`dispDatetimeS` = ?,`dispDatetimeE` = ?,`corporationCode` = ?,`companyCode` = ?,`dispCount` = ?,`dispSeconds` = ?,`topFlg` = ?,`registDatetime` = ?,`dispNowCount` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Splash value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getImageUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getImageUrl());
        }
        final String _tmp;
        _tmp = __converters.intListToString(value.getGenders());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __converters.intListToString(value.getAges());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = __converters.intListToString(value.getCards());
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_2);
        }
        final Long _tmp_3;
        _tmp_3 = __converters.dateToTimestamp(value.getDispDatetimeS());
        if (_tmp_3 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_3);
        }
        final Long _tmp_4;
        _tmp_4 = __converters.dateToTimestamp(value.getDispDatetimeE());
        if (_tmp_4 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_4);
        }
        if (value.getCorporationCode() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getCorporationCode());
        }
        final String _tmp_5;
        _tmp_5 = __converters.stringListToString(value.getCompanyCode());
        if (_tmp_5 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_5);
        }
        if (value.getDispCount() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getDispCount());
        }
        if (value.getDispSeconds() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getDispSeconds());
        }
        if (value.getTopFlg() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getTopFlg());
        }
        final Long _tmp_6;
        _tmp_6 = __converters.dateToTimestamp(value.getRegistDatetime());
        if (_tmp_6 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, _tmp_6);
        }
        if (value.getDispNowCount() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getDispNowCount());
        }
        // Parameter 15 is the WHERE id; a null id matches no row, so nothing is updated.
        if (value.getId() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getId());
        }
      }
    };
    // Takes no parameters, so the same compiled statement can be reused for every call.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // SQLite table names are case-insensitive, so this lowercase name targets the same Splash
        // table.
        final String _query = "delete from splash";
        return _query;
      }
    };
  }

  /**
   * All entities passed in one call are written together: if any insert fails, none are kept.
   */
  @Override
  public void insert(final Splash... splash) {
    // Blocking calls from inside a suspending transaction are rejected here before any work is
    // done.
    __db.assertNotSuspendingTransaction();
    // The transaction covers the whole array, so n entities commit once instead of n times.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSplash.insert(splash);
      // Reached only when every insert succeeded; without it endTransaction rolls back.
      __db.setTransactionSuccessful();
    } finally {
      // Runs on success and failure alike, committing if marked successful and rolling back
      // otherwise.
      __db.endTransaction();
    }
  }

  /**
   * handleMultiple runs the DELETE for each entity in order inside one transaction, so a failure
   * leaves every row in place.
   */
  @Override
  public void delete(final Splash... splash) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfSplash.handleMultiple(splash);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Same all-or-nothing rule as insert and delete, applied to each entity in the array.
   */
  @Override
  public void update(final Splash... splash) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each entity updates only the row with its own id; entities with no matching row change
      // nothing.
      __updateAdapterOfSplash.handleMultiple(splash);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Runs the interface's default save body inside one transaction, so any writes it makes on this
   * database commit or roll back together.
   */
  @Override
  public void save(final List<Splash> splash) {
    // beginTransaction nests, so transactions started by DAO calls inside the default body join
    // this outer one.
    __db.beginTransaction();
    try {
      // If the default body throws, setTransactionSuccessful is skipped and every change it made
      // is rolled back.
      SplashDao.super.save(splash);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Removes every Splash row in one statement and one transaction.
   */
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is taken from the shared slot before the transaction and given back only after
    // it ends, so it is never handed out twice at once.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Runs the DELETE and discards the number of rows removed; an empty table is not an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release comes after endTransaction so the statement stays owned until the transaction is
      // complete, even when the delete throws.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Returns every row with no ordering clause, so the list order is whatever SQLite returns; an
   * empty table gives an empty list, never null.
   */
  @Override
  public List<Splash> loadAll() {
    final String _sql = "select * from Splash";
    // Takes a pooled query object with 0 bind arguments; release in the finally block returns it
    // to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The boolean and null arguments ask for no cursor copy and no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indices are looked up by name once before the loop; a missing column throws here instead
      // of returning bad data for each row.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
      final int _cursorIndexOfGenders = CursorUtil.getColumnIndexOrThrow(_cursor, "genders");
      final int _cursorIndexOfAges = CursorUtil.getColumnIndexOrThrow(_cursor, "ages");
      final int _cursorIndexOfCards = CursorUtil.getColumnIndexOrThrow(_cursor, "cards");
      final int _cursorIndexOfDispDatetimeS = CursorUtil.getColumnIndexOrThrow(_cursor, "dispDatetimeS");
      final int _cursorIndexOfDispDatetimeE = CursorUtil.getColumnIndexOrThrow(_cursor, "dispDatetimeE");
      final int _cursorIndexOfCorporationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "corporationCode");
      final int _cursorIndexOfCompanyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "companyCode");
      final int _cursorIndexOfDispCount = CursorUtil.getColumnIndexOrThrow(_cursor, "dispCount");
      final int _cursorIndexOfDispSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "dispSeconds");
      final int _cursorIndexOfTopFlg = CursorUtil.getColumnIndexOrThrow(_cursor, "topFlg");
      final int _cursorIndexOfRegistDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "registDatetime");
      final int _cursorIndexOfDispNowCount = CursorUtil.getColumnIndexOrThrow(_cursor, "dispNowCount");
      // Sized from the cursor's row count so adding rows does not regrow the list.
      final List<Splash> _result = new ArrayList<Splash>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Splash _item;
        final Integer _tmpId;
        // getInt cannot report NULL, so isNull is checked first to keep a null id distinct from 0.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        final String _tmpImageUrl;
        // getString already returns null for a NULL column, so string fields need no isNull check.
        _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
        final List<Integer> _tmpGenders;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfGenders);
        // The stored text is decoded back into a List<Integer> by the converter, which also
        // receives null when the column is NULL.
        _tmpGenders = __converters.stringToIntList(_tmp);
        final List<Integer> _tmpAges;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfAges);
        _tmpAges = __converters.stringToIntList(_tmp_1);
        final List<Integer> _tmpCards;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfCards);
        _tmpCards = __converters.stringToIntList(_tmp_2);
        final Date _tmpDispDatetimeS;
        final Long _tmp_3;
        // A NULL timestamp is kept as null and passed to fromTimestamp, so the converter decides
        // what a missing date becomes.
        if (_cursor.isNull(_cursorIndexOfDispDatetimeS)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getLong(_cursorIndexOfDispDatetimeS);
        }
        // Converts the stored Long back into a Date, the reverse of dateToTimestamp used when
        // writing.
        _tmpDispDatetimeS = __converters.fromTimestamp(_tmp_3);
        final Date _tmpDispDatetimeE;
        final Long _tmp_4;
        if (_cursor.isNull(_cursorIndexOfDispDatetimeE)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getLong(_cursorIndexOfDispDatetimeE);
        }
        _tmpDispDatetimeE = __converters.fromTimestamp(_tmp_4);
        final String _tmpCorporationCode;
        _tmpCorporationCode = _cursor.getString(_cursorIndexOfCorporationCode);
        final List<String> _tmpCompanyCode;
        final String _tmp_5;
        _tmp_5 = _cursor.getString(_cursorIndexOfCompanyCode);
        _tmpCompanyCode = __converters.stringToStringList(_tmp_5);
        final Integer _tmpDispCount;
        if (_cursor.isNull(_cursorIndexOfDispCount)) {
          _tmpDispCount = null;
        } else {
          _tmpDispCount = _cursor.getInt(_cursorIndexOfDispCount);
        }
        final Integer _tmpDispSeconds;
        if (_cursor.isNull(_cursorIndexOfDispSeconds)) {
          _tmpDispSeconds = null;
        } else {
          _tmpDispSeconds = _cursor.getInt(_cursorIndexOfDispSeconds);
        }
        final Integer _tmpTopFlg;
        if (_cursor.isNull(_cursorIndexOfTopFlg)) {
          _tmpTopFlg = null;
        } else {
          _tmpTopFlg = _cursor.getInt(_cursorIndexOfTopFlg);
        }
        final Date _tmpRegistDatetime;
        final Long _tmp_6;
        if (_cursor.isNull(_cursorIndexOfRegistDatetime)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getLong(_cursorIndexOfRegistDatetime);
        }
        _tmpRegistDatetime = __converters.fromTimestamp(_tmp_6);
        final Integer _tmpDispNowCount;
        if (_cursor.isNull(_cursorIndexOfDispNowCount)) {
          _tmpDispNowCount = null;
        } else {
          _tmpDispNowCount = _cursor.getInt(_cursorIndexOfDispNowCount);
        }
        // Constructor arguments follow the table's column order; reordering the Splash constructor
        // would require changing this call to match.
        _item = new Splash(_tmpId,_tmpImageUrl,_tmpGenders,_tmpAges,_tmpCards,_tmpDispDatetimeS,_tmpDispDatetimeE,_tmpCorporationCode,_tmpCompanyCode,_tmpDispCount,_tmpDispSeconds,_tmpTopFlg,_tmpRegistDatetime,_tmpDispNowCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the statement happen even when a column lookup or
      // conversion throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns rows whose display window strictly contains the given date, with topFlg highest first
   * and the newest registDatetime first among equal flags.
   */
  @Override
  public List<Splash> loadWhitinPeriod(final Date date) {
    // Both bounds are strict: with a date stored as 1000, a row with start 900 and end 1100
    // matches, but one with start 1000 does not; rows with NULL start or end never match.
    final String _sql = "select * from Splash where dispDatetimeS < ? and ? < dispDatetimeE order by topFlg DESC, registDatetime DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // The same date fills both placeholders, so it is converted and bound twice, at index 1 and 2.
    int _argIndex = 1;
    final Long _tmp;
    _tmp = __converters.dateToTimestamp(date);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    // If the date converts to null both comparisons become NULL and the query returns an empty
    // list.
    _argIndex = 2;
    final Long _tmp_1;
    _tmp_1 = __converters.dateToTimestamp(date);
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_1);
    }
    // Row decoding below matches loadAll; the temporaries are numbered from _tmp_2 because _tmp
    // and _tmp_1 already hold the bound arguments.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The SELECT * column set is the same as in loadAll, so the same fourteen names are
      // resolved.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
      final int _cursorIndexOfGenders = CursorUtil.getColumnIndexOrThrow(_cursor, "genders");
      final int _cursorIndexOfAges = CursorUtil.getColumnIndexOrThrow(_cursor, "ages");
      final int _cursorIndexOfCards = CursorUtil.getColumnIndexOrThrow(_cursor, "cards");
      final int _cursorIndexOfDispDatetimeS = CursorUtil.getColumnIndexOrThrow(_cursor, "dispDatetimeS");
      final int _cursorIndexOfDispDatetimeE = CursorUtil.getColumnIndexOrThrow(_cursor, "dispDatetimeE");
      final int _cursorIndexOfCorporationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "corporationCode");
      final int _cursorIndexOfCompanyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "companyCode");
      final int _cursorIndexOfDispCount = CursorUtil.getColumnIndexOrThrow(_cursor, "dispCount");
      final int _cursorIndexOfDispSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "dispSeconds");
      final int _cursorIndexOfTopFlg = CursorUtil.getColumnIndexOrThrow(_cursor, "topFlg");
      final int _cursorIndexOfRegistDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "registDatetime");
      final int _cursorIndexOfDispNowCount = CursorUtil.getColumnIndexOrThrow(_cursor, "dispNowCount");
      final List<Splash> _result = new ArrayList<Splash>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Splash _item;
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        final String _tmpImageUrl;
        _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
        final List<Integer> _tmpGenders;
        // List columns are decoded through the same converters as in loadAll, so both methods
        // produce identical Splash values for the same row.
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfGenders);
        _tmpGenders = __converters.stringToIntList(_tmp_2);
        final List<Integer> _tmpAges;
        final String _tmp_3;
        _tmp_3 = _cursor.getString(_cursorIndexOfAges);
        _tmpAges = __converters.stringToIntList(_tmp_3);
        final List<Integer> _tmpCards;
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfCards);
        _tmpCards = __converters.stringToIntList(_tmp_4);
        final Date _tmpDispDatetimeS;
        final Long _tmp_5;
        if (_cursor.isNull(_cursorIndexOfDispDatetimeS)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getLong(_cursorIndexOfDispDatetimeS);
        }
        _tmpDispDatetimeS = __converters.fromTimestamp(_tmp_5);
        final Date _tmpDispDatetimeE;
        final Long _tmp_6;
        if (_cursor.isNull(_cursorIndexOfDispDatetimeE)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getLong(_cursorIndexOfDispDatetimeE);
        }
        _tmpDispDatetimeE = __converters.fromTimestamp(_tmp_6);
        final String _tmpCorporationCode;
        _tmpCorporationCode = _cursor.getString(_cursorIndexOfCorporationCode);
        final List<String> _tmpCompanyCode;
        final String _tmp_7;
        _tmp_7 = _cursor.getString(_cursorIndexOfCompanyCode);
        _tmpCompanyCode = __converters.stringToStringList(_tmp_7);
        final Integer _tmpDispCount;
        if (_cursor.isNull(_cursorIndexOfDispCount)) {
          _tmpDispCount = null;
        } else {
          _tmpDispCount = _cursor.getInt(_cursorIndexOfDispCount);
        }
        final Integer _tmpDispSeconds;
        if (_cursor.isNull(_cursorIndexOfDispSeconds)) {
          _tmpDispSeconds = null;
        } else {
          _tmpDispSeconds = _cursor.getInt(_cursorIndexOfDispSeconds);
        }
        final Integer _tmpTopFlg;
        if (_cursor.isNull(_cursorIndexOfTopFlg)) {
          _tmpTopFlg = null;
        } else {
          _tmpTopFlg = _cursor.getInt(_cursorIndexOfTopFlg);
        }
        final Date _tmpRegistDatetime;
        final Long _tmp_8;
        if (_cursor.isNull(_cursorIndexOfRegistDatetime)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getLong(_cursorIndexOfRegistDatetime);
        }
        _tmpRegistDatetime = __converters.fromTimestamp(_tmp_8);
        final Integer _tmpDispNowCount;
        if (_cursor.isNull(_cursorIndexOfDispNowCount)) {
          _tmpDispNowCount = null;
        } else {
          _tmpDispNowCount = _cursor.getInt(_cursorIndexOfDispNowCount);
        }
        // Rows are added in the cursor's order, which keeps the ORDER BY ranking in the returned
        // list.
        _item = new Splash(_tmpId,_tmpImageUrl,_tmpGenders,_tmpAges,_tmpCards,_tmpDispDatetimeS,_tmpDispDatetimeE,_tmpCorporationCode,_tmpCompanyCode,_tmpDispCount,_tmpDispSeconds,_tmpTopFlg,_tmpRegistDatetime,_tmpDispNowCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the Splash whose id equals the argument, or null when no row matches.
   */
  @Override
  public Splash findById(final Integer id) {
    // With a null id the comparison NULL = id is never true, so the method returns null.
    final String _sql = "select * from Splash where ? = id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound as a long, while the row's id is read back with getInt into an Integer.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
      final int _cursorIndexOfGenders = CursorUtil.getColumnIndexOrThrow(_cursor, "genders");
      final int _cursorIndexOfAges = CursorUtil.getColumnIndexOrThrow(_cursor, "ages");
      final int _cursorIndexOfCards = CursorUtil.getColumnIndexOrThrow(_cursor, "cards");
      final int _cursorIndexOfDispDatetimeS = CursorUtil.getColumnIndexOrThrow(_cursor, "dispDatetimeS");
      final int _cursorIndexOfDispDatetimeE = CursorUtil.getColumnIndexOrThrow(_cursor, "dispDatetimeE");
      final int _cursorIndexOfCorporationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "corporationCode");
      final int _cursorIndexOfCompanyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "companyCode");
      final int _cursorIndexOfDispCount = CursorUtil.getColumnIndexOrThrow(_cursor, "dispCount");
      final int _cursorIndexOfDispSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "dispSeconds");
      final int _cursorIndexOfTopFlg = CursorUtil.getColumnIndexOrThrow(_cursor, "topFlg");
      final int _cursorIndexOfRegistDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "registDatetime");
      final int _cursorIndexOfDispNowCount = CursorUtil.getColumnIndexOrThrow(_cursor, "dispNowCount");
      final Splash _result;
      // Only the first row is read; if id is the table's unique key there can be at most one
      // anyway.
      if(_cursor.moveToFirst()) {
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        final String _tmpImageUrl;
        _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
        final List<Integer> _tmpGenders;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfGenders);
        _tmpGenders = __converters.stringToIntList(_tmp);
        final List<Integer> _tmpAges;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfAges);
        _tmpAges = __converters.stringToIntList(_tmp_1);
        final List<Integer> _tmpCards;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfCards);
        _tmpCards = __converters.stringToIntList(_tmp_2);
        final Date _tmpDispDatetimeS;
        final Long _tmp_3;
        if (_cursor.isNull(_cursorIndexOfDispDatetimeS)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getLong(_cursorIndexOfDispDatetimeS);
        }
        _tmpDispDatetimeS = __converters.fromTimestamp(_tmp_3);
        final Date _tmpDispDatetimeE;
        final Long _tmp_4;
        if (_cursor.isNull(_cursorIndexOfDispDatetimeE)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getLong(_cursorIndexOfDispDatetimeE);
        }
        _tmpDispDatetimeE = __converters.fromTimestamp(_tmp_4);
        final String _tmpCorporationCode;
        _tmpCorporationCode = _cursor.getString(_cursorIndexOfCorporationCode);
        final List<String> _tmpCompanyCode;
        final String _tmp_5;
        _tmp_5 = _cursor.getString(_cursorIndexOfCompanyCode);
        _tmpCompanyCode = __converters.stringToStringList(_tmp_5);
        final Integer _tmpDispCount;
        if (_cursor.isNull(_cursorIndexOfDispCount)) {
          _tmpDispCount = null;
        } else {
          _tmpDispCount = _cursor.getInt(_cursorIndexOfDispCount);
        }
        final Integer _tmpDispSeconds;
        if (_cursor.isNull(_cursorIndexOfDispSeconds)) {
          _tmpDispSeconds = null;
        } else {
          _tmpDispSeconds = _cursor.getInt(_cursorIndexOfDispSeconds);
        }
        final Integer _tmpTopFlg;
        if (_cursor.isNull(_cursorIndexOfTopFlg)) {
          _tmpTopFlg = null;
        } else {
          _tmpTopFlg = _cursor.getInt(_cursorIndexOfTopFlg);
        }
        final Date _tmpRegistDatetime;
        final Long _tmp_6;
        if (_cursor.isNull(_cursorIndexOfRegistDatetime)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getLong(_cursorIndexOfRegistDatetime);
        }
        _tmpRegistDatetime = __converters.fromTimestamp(_tmp_6);
        final Integer _tmpDispNowCount;
        if (_cursor.isNull(_cursorIndexOfDispNowCount)) {
          _tmpDispNowCount = null;
        } else {
          _tmpDispNowCount = _cursor.getInt(_cursorIndexOfDispNowCount);
        }
        _result = new Splash(_tmpId,_tmpImageUrl,_tmpGenders,_tmpAges,_tmpCards,_tmpDispDatetimeS,_tmpDispDatetimeE,_tmpCorporationCode,_tmpCompanyCode,_tmpDispCount,_tmpDispSeconds,_tmpTopFlg,_tmpRegistDatetime,_tmpDispNowCount);
      } else {
        // An empty result gives null rather than an exception, so callers must check for it.
        _result = null;
      }
      return _result;
    } finally {
      // Cleanup runs whether a row was found or not, and also when decoding throws.
      _cursor.close();
      _statement.release();
    }
  }
}
