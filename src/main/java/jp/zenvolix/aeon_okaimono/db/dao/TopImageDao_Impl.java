/*
 * Stores and reads TopImage records in the TopImage table of a Room database, implementing the
 * TopImageDao contract. The constructor builds four reusable statement helpers (insert, delete by
 * id, update by id, delete everything). These helpers share one Converters instance with the read
 * path, so a field is encoded the same way whether it is written or read back. Each write method
 * wraps its whole batch in one transaction and commits only if every row succeeds. loadAll maps
 * each row of a query ordered by sortOrder back into a TopImage through the matching converter
 * calls.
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
import jp.zenvolix.aeon_okaimono.db.entity.TopImage;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TopImageDao_Impl implements TopImageDao {
    // Database that owns the connections and transactions used here; every statement helper below
    // is bound to it in the constructor.
    private final RoomDatabase __db;

    // Writes one row per TopImage with INSERT OR ABORT; the order of its bind calls must match the
    // column list in its SQL text exactly.
    private final EntityInsertionAdapter<TopImage> __insertionAdapterOfTopImage;

    // One converter object serves the insert, update and read paths. A value written through
    // dateToTimestamp, intArrayToString or stringListToString is therefore read back through
    // fromTimestamp, stringToIntArray or stringToStringList on the same instance.
    private final Converters __converters = new Converters();

    // Matches rows by id only; the other fields of the passed TopImage are ignored.
    private final EntityDeletionOrUpdateAdapter<TopImage> __deletionAdapterOfTopImage;

    // Rewrites every column of the row whose id matches the passed object.
    private final EntityDeletionOrUpdateAdapter<TopImage> __updateAdapterOfTopImage;

    // Reusable statement for the unconditional table wipe; it must be acquired and released around
    // each use, as deleteAll does.
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    // Only stores the database and builds the statement helpers; no SQL runs until one of the DAO
    // methods is called.
    public TopImageDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfTopImage = new EntityInsertionAdapter<TopImage>(__db) {
            @Override
            public String createQuery() {
                // Eighteen placeholders in column order. OR ABORT makes a constraint conflict
                // throw, and in insert() that rolls back the whole batch instead of skipping the
                // row.
                return "INSERT OR ABORT INTO `TopImage` (`id`,`title`,`bannerType`,`image`,`topFlg`,`youtubeId`,`transition`,`url`,`dispDatetimeS`,`dispDatetimeE`,`days`,`weeeks`,`genders`,`cards`,`ages`,`corporationCode`,`companyCode`,`sortOrder`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Binds placeholders 1 to 18 in the order of the column list. Nullable fields are
            // checked first so that a null is stored as SQL NULL; for example, a null title binds
            // NULL at index 2.
            @Override
            public void bind(SupportSQLiteStatement stmt, TopImage value) {
                // id is bound with no null check, unlike the nullable fields that follow it.
                stmt.bindLong(1, value.getId());
                if(value.getTitle() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getTitle());
                }
                if(value.getBannerType() == null) {
                    stmt.bindNull(3);
                } else {
                    // Integer fields such as bannerType, topFlg and transition are unboxed and
                    // widened to long only after the null check.
                    stmt.bindLong(3, value.getBannerType());
                }
                if(value.getImage() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getImage());
                }
                if(value.getTopFlg() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindLong(5, value.getTopFlg());
                }
                if(value.getYoutubeId() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getYoutubeId());
                }
                if(value.getTransition() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindLong(7, value.getTransition());
                }
                if(value.getUrl() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getUrl());
                }
                final Long _tmp;
                // The start and end display times are stored as the Long that dateToTimestamp
                // returns; a null result becomes SQL NULL at index 9 or 10.
                _tmp = __converters.dateToTimestamp(value.getDispDatetimeS());
                if(_tmp == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindLong(9, _tmp);
                }
                final Long _tmp_1;
                _tmp_1 = __converters.dateToTimestamp(value.getDispDatetimeE());
                if(_tmp_1 == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindLong(10, _tmp_1);
                }
                final String _tmp_2;
                // Each int array is stored as the String that intArrayToString produces, so
                // reading it back depends on stringToIntArray accepting the same format.
                _tmp_2 = __converters.intArrayToString(value.getDays());
                if(_tmp_2 == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, _tmp_2);
                }
                final String _tmp_3;
                _tmp_3 = __converters.intArrayToString(value.getWeeeks());
                if(_tmp_3 == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, _tmp_3);
                }
                final String _tmp_4;
                _tmp_4 = __converters.intArrayToString(value.getGenders());
                if(_tmp_4 == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, _tmp_4);
                }
                final String _tmp_5;
                _tmp_5 = __converters.intArrayToString(value.getCards());
                if(_tmp_5 == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, _tmp_5);
                }
                final String _tmp_6;
                _tmp_6 = __converters.intArrayToString(value.getAges());
                if(_tmp_6 == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, _tmp_6);
                }
                if(value.getCorporationCode() == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, value.getCorporationCode());
                }
                final String _tmp_7;
                // The companyCode list is kept in one text column through stringListToString and
                // is restored by stringToStringList in loadAll.
                _tmp_7 = __converters.stringListToString(value.getCompanyCode());
                if(_tmp_7 == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, _tmp_7);
                }
                // Placeholder 18 is the last one in the insert SQL; adding a column means
                // extending both the SQL text and this bind sequence.
                stmt.bindLong(18, value.getSortOrder());
            }
        };
        this.__deletionAdapterOfTopImage = new EntityDeletionOrUpdateAdapter<TopImage>(__db) {
            @Override
            public String createQuery() {
                // Only the id is bound, so a TopImage whose id matches no row deletes nothing and
                // raises no error.
                return "DELETE FROM `TopImage` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, TopImage value) {
                stmt.bindLong(1, value.getId());
            }
        };
        this.__updateAdapterOfTopImage = new EntityDeletionOrUpdateAdapter<TopImage>(__db) {
            @Override
            public String createQuery() {
                // Nineteen placeholders: 1 to 18 set every column, and 19 selects the row by id.
                return "UPDATE OR ABORT `TopImage` SET `id` = ?,`title` = ?,`bannerType` = ?,`image` = ?,`topFlg` = ?,`youtubeId` = ?,`transition` = ?,`url` = ?,`dispDatetimeS` = ?,`dispDatetimeE` = ?,`days` = ?,`weeeks` = ?,`genders` = ?,`cards` = ?,`ages` = ?,`corporationCode` = ?,`companyCode` = ?,`sortOrder` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, TopImage value) {
                // Positions 1 to 18 repeat the insert binding, so both write paths store each
                // field in the same format.
                stmt.bindLong(1, value.getId());
                if(value.getTitle() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getTitle());
                }
                if(value.getBannerType() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, value.getBannerType());
                }
                if(value.getImage() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getImage());
                }
                if(value.getTopFlg() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindLong(5, value.getTopFlg());
                }
                if(value.getYoutubeId() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getYoutubeId());
                }
                if(value.getTransition() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindLong(7, value.getTransition());
                }
                if(value.getUrl() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getUrl());
                }
                final Long _tmp;
                _tmp = __converters.dateToTimestamp(value.getDispDatetimeS());
                if(_tmp == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindLong(9, _tmp);
                }
                final Long _tmp_1;
                _tmp_1 = __converters.dateToTimestamp(value.getDispDatetimeE());
                if(_tmp_1 == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindLong(10, _tmp_1);
                }
                final String _tmp_2;
                _tmp_2 = __converters.intArrayToString(value.getDays());
                if(_tmp_2 == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, _tmp_2);
                }
                final String _tmp_3;
                _tmp_3 = __converters.intArrayToString(value.getWeeeks());
                if(_tmp_3 == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, _tmp_3);
                }
                final String _tmp_4;
                _tmp_4 = __converters.intArrayToString(value.getGenders());
                if(_tmp_4 == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, _tmp_4);
                }
                final String _tmp_5;
                _tmp_5 = __converters.intArrayToString(value.getCards());
                if(_tmp_5 == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, _tmp_5);
                }
                final String _tmp_6;
                _tmp_6 = __converters.intArrayToString(value.getAges());
                if(_tmp_6 == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, _tmp_6);
                }
                if(value.getCorporationCode() == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, value.getCorporationCode());
                }
                final String _tmp_7;
                _tmp_7 = __converters.stringListToString(value.getCompanyCode());
                if(_tmp_7 == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, _tmp_7);
                }
                stmt.bindLong(18, value.getSortOrder());
                // The WHERE id comes from the same getId value as the SET id at index 1, so an
                // update never moves a row to a new id. An object with no matching row updates
                // nothing.
                stmt.bindLong(19, value.getId());
            }
        };
        // Holds the SQL for deleteAll so that one compiled statement can be handed out again
        // instead of being recompiled on each call.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // There is no WHERE clause, so every TopImage row is removed.
                final String _query = "delete from TopImage";
                return _query;
            }
        };
    }

    // Inserts all given objects in one transaction; an empty array opens and commits a transaction
    // that writes nothing.
    @Override
    public void insert(TopImage... value) {
        // This Room guard rejects the blocking call when it is made inside a suspending
        // transaction. It runs before beginTransaction, so a rejected call leaves no transaction
        // open.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfTopImage.insert(value);
            // Success is marked only after every row has been inserted. An exception from the
            // adapter skips this line, and endTransaction then rolls back the whole batch.
            __db.setTransactionSuccessful();
        } finally {
            // Runs in every case, committing if the transaction was marked successful and rolling
            // back otherwise.
            __db.endTransaction();
        }
    }

    @Override
    public void delete(TopImage... value) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handleMultiple runs the delete once per element. The affected-row count it returns
            // is discarded, so callers cannot tell how many objects matched.
            __deletionAdapterOfTopImage.handleMultiple(value);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(TopImage... value) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Follows the same pattern as delete: one UPDATE per element inside one transaction,
            // with the affected-row count discarded.
            __updateAdapterOfTopImage.handleMultiple(value);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction begins and released only after it ends,
        // so it stays reserved for this call until the transaction has finished.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            // The returned count of deleted rows is ignored; on an already empty table the call
            // simply deletes nothing.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Released in the finally block so that a failed delete still returns the statement
            // for later calls.
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    // Reads the whole table into a new list; an empty table yields an empty list, never null.
    @Override
    public List<TopImage> loadAll() {
        // Rows that share the same sortOrder come back in an order that SQLite does not guarantee.
        final String _sql = "select * from TopImage order by sortOrder";
        // The query takes no arguments, hence 0; the pooled statement is released in the finally
        // block.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // false means the cursor is used directly rather than copied, and null means the query
        // cannot be cancelled.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up by name once, before the loop, so the column order of
            // select * does not matter. A missing column throws before any row is read.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfBannerType = CursorUtil.getColumnIndexOrThrow(_cursor, "bannerType");
            final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
            final int _cursorIndexOfTopFlg = CursorUtil.getColumnIndexOrThrow(_cursor, "topFlg");
            final int _cursorIndexOfYoutubeId = CursorUtil.getColumnIndexOrThrow(_cursor, "youtubeId");
            final int _cursorIndexOfTransition = CursorUtil.getColumnIndexOrThrow(_cursor, "transition");
            final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
            final int _cursorIndexOfDispDatetimeS = CursorUtil.getColumnIndexOrThrow(_cursor, "dispDatetimeS");
            final int _cursorIndexOfDispDatetimeE = CursorUtil.getColumnIndexOrThrow(_cursor, "dispDatetimeE");
            final int _cursorIndexOfDays = CursorUtil.getColumnIndexOrThrow(_cursor, "days");
            final int _cursorIndexOfWeeeks = CursorUtil.getColumnIndexOrThrow(_cursor, "weeeks");
            final int _cursorIndexOfGenders = CursorUtil.getColumnIndexOrThrow(_cursor, "genders");
            final int _cursorIndexOfCards = CursorUtil.getColumnIndexOrThrow(_cursor, "cards");
            final int _cursorIndexOfAges = CursorUtil.getColumnIndexOrThrow(_cursor, "ages");
            final int _cursorIndexOfCorporationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "corporationCode");
            final int _cursorIndexOfCompanyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "companyCode");
            final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
            // Sized from the row count so the list does not have to grow while rows are added.
            final List<TopImage> _result = new ArrayList<TopImage>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final TopImage _item;
                final int _tmpId;
                // id and sortOrder are read with getInt and no isNull check, unlike the nullable
                // integer columns below.
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpTitle;
                _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                final Integer _tmpBannerType;
                // Nullable integers are tested with isNull first so that a NULL column stays a
                // null Integer rather than becoming a number.
                if (_cursor.isNull(_cursorIndexOfBannerType)) {
                    _tmpBannerType = null;
                } else {
                    _tmpBannerType = _cursor.getInt(_cursorIndexOfBannerType);
                }
                final String _tmpImage;
                _tmpImage = _cursor.getString(_cursorIndexOfImage);
                final Integer _tmpTopFlg;
                if (_cursor.isNull(_cursorIndexOfTopFlg)) {
                    _tmpTopFlg = null;
                } else {
                    _tmpTopFlg = _cursor.getInt(_cursorIndexOfTopFlg);
                }
                final String _tmpYoutubeId;
                _tmpYoutubeId = _cursor.getString(_cursorIndexOfYoutubeId);
                final Integer _tmpTransition;
                if (_cursor.isNull(_cursorIndexOfTransition)) {
                    _tmpTransition = null;
                } else {
                    _tmpTransition = _cursor.getInt(_cursorIndexOfTransition);
                }
                final String _tmpUrl;
                _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
                final Date _tmpDispDatetimeS;
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfDispDatetimeS)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfDispDatetimeS);
                }
                // The stored Long, or null when the column is NULL, goes through fromTimestamp to
                // rebuild the Date that was written through dateToTimestamp.
                _tmpDispDatetimeS = __converters.fromTimestamp(_tmp);
                final Date _tmpDispDatetimeE;
                final Long _tmp_1;
                if (_cursor.isNull(_cursorIndexOfDispDatetimeE)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getLong(_cursorIndexOfDispDatetimeE);
                }
                _tmpDispDatetimeE = __converters.fromTimestamp(_tmp_1);
                final int[] _tmpDays;
                final String _tmp_2;
                _tmp_2 = _cursor.getString(_cursorIndexOfDays);
                // The text written by intArrayToString is decoded by stringToIntArray; the same
                // step is repeated for weeeks, genders, cards and ages.
                _tmpDays = __converters.stringToIntArray(_tmp_2);
                final int[] _tmpWeeeks;
                final String _tmp_3;
                _tmp_3 = _cursor.getString(_cursorIndexOfWeeeks);
                _tmpWeeeks = __converters.stringToIntArray(_tmp_3);
                final int[] _tmpGenders;
                final String _tmp_4;
                _tmp_4 = _cursor.getString(_cursorIndexOfGenders);
                _tmpGenders = __converters.stringToIntArray(_tmp_4);
                final int[] _tmpCards;
                final String _tmp_5;
                _tmp_5 = _cursor.getString(_cursorIndexOfCards);
                _tmpCards = __converters.stringToIntArray(_tmp_5);
                final int[] _tmpAges;
                final String _tmp_6;
                _tmp_6 = _cursor.getString(_cursorIndexOfAges);
                _tmpAges = __converters.stringToIntArray(_tmp_6);
                final String _tmpCorporationCode;
                _tmpCorporationCode = _cursor.getString(_cursorIndexOfCorporationCode);
                final List<String> _tmpCompanyCode;
                final String _tmp_7;
                _tmp_7 = _cursor.getString(_cursorIndexOfCompanyCode);
                _tmpCompanyCode = __converters.stringToStringList(_tmp_7);
                final int _tmpSortOrder;
                _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
                // The constructor arguments follow the table's column order, so a new column needs
                // a matching argument here as well as in both bind methods.
                _item = new TopImage(_tmpId,_tmpTitle,_tmpBannerType,_tmpImage,_tmpTopFlg,_tmpYoutubeId,_tmpTransition,_tmpUrl,_tmpDispDatetimeS,_tmpDispDatetimeE,_tmpDays,_tmpWeeeks,_tmpGenders,_tmpCards,_tmpAges,_tmpCorporationCode,_tmpCompanyCode,_tmpSortOrder);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the pooled query in finally frees both even if
            // reading a column or running a converter throws.
            _cursor.close();
            _statement.release();
        }
    }
}
