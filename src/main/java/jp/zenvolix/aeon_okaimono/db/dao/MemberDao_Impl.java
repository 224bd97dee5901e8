/*
 * Stores, replaces and reads `Member` rows in a Room database through SQLite statements built once
 * in the constructor and reused. Writes go through adapters that bind the entity's 27 properties
 * to `?` placeholders in a fixed column order, and `load` maps a cursor row back by column name.
 * Arrays, lists and dates pass through one shared `Converters` instance in both directions, so
 * stored text or numbers and object values stay in step. Each write wraps its statement in a
 * transaction that commits only after `setTransactionSuccessful`. `save` adds an outer transaction
 * around the interface's own default logic.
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

import java.util.Date;
import java.util.List;

import jp.zenvolix.aeon_okaimono.db.Converters;
import jp.zenvolix.aeon_okaimono.db.entity.Member;

/**
 * Implements the `MemberDao` contract for a single `Member` table keyed by `appId`, as the delete
 * and update statements show by matching on that column alone.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MemberDao_Impl implements MemberDao {
  // Every adapter, shared statement and query here runs against this database, and it also owns
  // the transactions that each public method opens and closes.
  private final RoomDatabase __db;

  // Builds the INSERT statement and binds one entity per execution.
  private final EntityInsertionAdapter<Member> __insertionAdapterOfMember;

  // One instance serves both directions, so `intArrayToString` on write must match
  // `stringToIntArray` on read, and the same holds for the list and date pairs; changing one side
  // alone would break rows that are already stored.
  private final Converters __converters = new Converters();

  // Deletes by `appId` only; the other properties of the passed entity are ignored.
  private final EntityDeletionOrUpdateAdapter<Member> __deletionAdapterOfMember;

  // Overwrites every column of the row whose `appId` matches the passed entity.
  private final EntityDeletionOrUpdateAdapter<Member> __updateAdapterOfMember;

  // Reusable table-wide DELETE, handed out by `acquire` and returned by `release` around each
  // `deleteAll` call.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // The SQL strings only become statements when the adapters first run, so construction itself
  // touches no table.
  public MemberDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMember = new EntityInsertionAdapter<Member>(__db) {
      @Override
      public String createQuery() {
        // `OR ABORT` makes a constraint conflict, such as inserting a second row with an existing
        // `appId` when that column is the key, fail the statement and raise an exception instead
        // of replacing the row. The column order in this list fixes the placeholder indexes used
        // in `bind` below.
        return "INSERT OR ABORT INTO `Member` (`appId`,`isActive`,`favoriteStores`,`memberType`,`accessToken`,`expiredDate`,`email`,`emailStatus`,`mailMagazineFlg`,`registeredAt`,`pinCode`,`birthYyyy`,`birthMm`,`gender`,`codeImage`,`pushFlg`,`pushCouponFlg`,`pushFlyerFlg`,`pushCampaignFlg`,`pushNewsFlg`,`creditCardFlg`,`blueWaonCardFlg`,`companyCodes`,`corporationCode`,`favoritePrefId`,`age`,`homePrefId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Member value) {
        // Nullable properties are checked first because `bindString` and `bindLong` take non-null
        // values, and a null property becomes SQL NULL in that column.
        if (value.getAppId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getAppId());
        }
        if (value.isActive() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.isActive());
        }
        // The converter's result decides the binding, so whatever it returns for the array, text
        // or null, is what the column holds.
        final String _tmp = __converters.intArrayToString(value.getFavoriteStores());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        if (value.getMemberType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getMemberType());
        }
        if (value.getAccessToken() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAccessToken());
        }
        // Dates go through the converter to a `Long`, and a null result is stored as NULL.
        final Long _tmp_1 = __converters.dateToTimestamp(value.getExpiredDate());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_1);
        }
        if (value.getEmail() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getEmail());
        }
        if (value.getEmailStatus() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getEmailStatus());
        }
        // Primitive-typed properties, such as this one, gender, the four push flags, the pref ids
        // and age, are bound straight away because they cannot be null.
        stmt.bindLong(9, value.getMailMagazineFlg());
        final Long _tmp_2 = __converters.dateToTimestamp(value.getRegisteredAt());
        if (_tmp_2 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp_2);
        }
        if (value.getPinCode() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getPinCode());
        }
        if (value.getBirthYyyy() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getBirthYyyy());
        }
        if (value.getBirthMm() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getBirthMm());
        }
        stmt.bindLong(14, value.getGender());
        if (value.getCodeImage() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getCodeImage());
        }
        if (value.getPushFlg() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, value.getPushFlg());
        }
        stmt.bindLong(17, value.getPushCouponFlg());
        stmt.bindLong(18, value.getPushFlyerFlg());
        stmt.bindLong(19, value.getPushCampaignFlg());
        stmt.bindLong(20, value.getPushNewsFlg());
        if (value.getCreditCardFlg() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindLong(21, value.getCreditCardFlg());
        }
        if (value.getBlueWaonCardFlg() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindLong(22, value.getBlueWaonCardFlg());
        }
        // The string list is flattened to one text column by the converter, and
        // `stringToStringList` in `load` must read that same format back.
        final String _tmp_3 = __converters.stringListToString(value.getCompanyCodes());
        if (_tmp_3 == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, _tmp_3);
        }
        if (value.getCorporationCode() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getCorporationCode());
        }
        // These last three indexes, 25 to 27, must stay aligned with the final three columns in
        // the INSERT list above.
        stmt.bindLong(25, value.getFavoritePrefId());
        stmt.bindLong(26, value.getAge());
        stmt.bindLong(27, value.getHomePrefId());
      }
    };
    this.__deletionAdapterOfMember = new EntityDeletionOrUpdateAdapter<Member>(__db) {
      @Override
      public String createQuery() {
        // Deleting a row whose `appId` does not exist changes nothing and raises no error.
        return "DELETE FROM `Member` WHERE `appId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Member value) {
        if (value.getAppId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getAppId());
        }
      }
    };
    this.__updateAdapterOfMember = new EntityDeletionOrUpdateAdapter<Member>(__db) {
      @Override
      public String createQuery() {
        // Placeholders 1 to 27 set the new values and placeholder 28 picks the row. Both come from
        // the same entity, so an entity with `appId` "A" rewrites row "A" and keeps "A" as its
        // key. Changing the key this way would need a delete followed by an insert.
        return "UPDATE OR ABORT `Member` SET `appId` = ?,`isActive` = ?,`favoriteStores` = ?,`memberType` = ?,`accessToken` = ?,`expiredDate` = ?,`email` = ?,`emailStatus` = ?,`mailMagazineFlg` = ?,`registeredAt` = ?,`pinCode` = ?,`birthYyyy` = ?,`birthMm` = ?,`gender` = ?,`codeImage` = ?,`pushFlg` = ?,`pushCouponFlg` = ?,`pushFlyerFlg` = ?,`pushCampaignFlg` = ?,`pushNewsFlg` = ?,`creditCardFlg` = ?,`blueWaonCardFlg` = ?,`companyCodes` = ?,`corporationCode` = ?,`favoritePrefId` = ?,`age` = ?,`homePrefId` = ? WHERE `appId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Member value) {
        if (value.getAppId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getAppId());
        }
        if (value.isActive() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.isActive());
        }
        final String _tmp = __converters.intArrayToString(value.getFavoriteStores());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        if (value.getMemberType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getMemberType());
        }
        if (value.getAccessToken() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAccessToken());
        }
        final Long _tmp_1 = __converters.dateToTimestamp(value.getExpiredDate());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_1);
        }
        if (value.getEmail() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getEmail());
        }
        if (value.getEmailStatus() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getEmailStatus());
        }
        stmt.bindLong(9, value.getMailMagazineFlg());
        final Long _tmp_2 = __converters.dateToTimestamp(value.getRegisteredAt());
        if (_tmp_2 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp_2);
        }
        if (value.getPinCode() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getPinCode());
        }
        if (value.getBirthYyyy() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getBirthYyyy());
        }
        if (value.getBirthMm() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getBirthMm());
        }
        stmt.bindLong(14, value.getGender());
        if (value.getCodeImage() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getCodeImage());
        }
        if (value.getPushFlg() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, value.getPushFlg());
        }
        stmt.bindLong(17, value.getPushCouponFlg());
        stmt.bindLong(18, value.getPushFlyerFlg());
        stmt.bindLong(19, value.getPushCampaignFlg());
        stmt.bindLong(20, value.getPushNewsFlg());
        if (value.getCreditCardFlg() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindLong(21, value.getCreditCardFlg());
        }
        if (value.getBlueWaonCardFlg() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindLong(22, value.getBlueWaonCardFlg());
        }
        final String _tmp_3 = __converters.stringListToString(value.getCompanyCodes());
        if (_tmp_3 == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, _tmp_3);
        }
        if (value.getCorporationCode() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getCorporationCode());
        }
        stmt.bindLong(25, value.getFavoritePrefId());
        stmt.bindLong(26, value.getAge());
        stmt.bindLong(27, value.getHomePrefId());
        // The WHERE value is bound last, at index 28, after the 27 SET values. A null `appId`
        // binds NULL, and `= NULL` matches no row.
        if (value.getAppId() == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindString(28, value.getAppId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row and has no parameters to bind.
        final String _query = "delete from Member";
        return _query;
      }
    };
  }

  // If the adapter throws, `setTransactionSuccessful` is skipped, so `endTransaction` rolls the
  // insert back and the exception reaches the caller.
  @Override
  public void insert(final Member member) {
    // Room's guard against running this blocking call while a suspending transaction holds the
    // database.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMember.insert(member);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Member member) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // `handle` binds the entity and executes the statement. The affected-row count it returns is
      // dropped here.
      __deletionAdapterOfMember.handle(member);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Same transaction pattern as `insert`, with the row picked by `appId` as bound at index 28.
  @Override
  public void update(final Member member) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfMember.handle(member);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void save(Member member) {
    // Everything the default `save` in `MemberDao` runs inside this outer transaction commits or
    // rolls back together. Any insert, update or delete it calls opens its own transaction nested
    // in this one.
    __db.beginTransaction();
    try {
      // `MemberDao.super` reaches the interface's default method body, since this override would
      // otherwise call itself.
      MemberDao.super.save(member);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction begins and released in `finally` after it
    // ends, so it goes back to the shared statement even when execution throws.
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

  // Returns the first row as a `Member`, or null when the table is empty.
  @Override
  public Member load() {
    // `limit 1` with no `order by` leaves open which row comes back if more than one exists.
    // Callers that rely on a single member row must keep the table at one row, for example by
    // calling `deleteAll` before `insert`.
    final String _sql = "select * from Member limit 1";
    // The 0 is the number of bind arguments. The pooled query object is returned by `release` in
    // the `finally` block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The `false` argument asks for the cursor without a cancellation signal or a copied result,
    // and the cursor is closed in `finally`.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are looked up by column name rather than position, so `select *` works whatever
      // the column order. A missing column throws before any row is read.
      final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "appId");
      final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
      final int _cursorIndexOfFavoriteStores = CursorUtil.getColumnIndexOrThrow(_cursor, "favoriteStores");
      final int _cursorIndexOfMemberType = CursorUtil.getColumnIndexOrThrow(_cursor, "memberType");
      final int _cursorIndexOfAccessToken = CursorUtil.getColumnIndexOrThrow(_cursor, "accessToken");
      final int _cursorIndexOfExpiredDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expiredDate");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfEmailStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "emailStatus");
      final int _cursorIndexOfMailMagazineFlg = CursorUtil.getColumnIndexOrThrow(_cursor, "mailMagazineFlg");
      final int _cursorIndexOfRegisteredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "registeredAt");
      final int _cursorIndexOfPinCode = CursorUtil.getColumnIndexOrThrow(_cursor, "pinCode");
      final int _cursorIndexOfBirthYyyy = CursorUtil.getColumnIndexOrThrow(_cursor, "birthYyyy");
      final int _cursorIndexOfBirthMm = CursorUtil.getColumnIndexOrThrow(_cursor, "birthMm");
      final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
      final int _cursorIndexOfCodeImage = CursorUtil.getColumnIndexOrThrow(_cursor, "codeImage");
      final int _cursorIndexOfPushFlg = CursorUtil.getColumnIndexOrThrow(_cursor, "pushFlg");
      final int _cursorIndexOfPushCouponFlg = CursorUtil.getColumnIndexOrThrow(_cursor, "pushCouponFlg");
      final int _cursorIndexOfPushFlyerFlg = CursorUtil.getColumnIndexOrThrow(_cursor, "pushFlyerFlg");
      final int _cursorIndexOfPushCampaignFlg = CursorUtil.getColumnIndexOrThrow(_cursor, "pushCampaignFlg");
      final int _cursorIndexOfPushNewsFlg = CursorUtil.getColumnIndexOrThrow(_cursor, "pushNewsFlg");
      final int _cursorIndexOfCreditCardFlg = CursorUtil.getColumnIndexOrThrow(_cursor, "creditCardFlg");
      final int _cursorIndexOfBlueWaonCardFlg = CursorUtil.getColumnIndexOrThrow(_cursor, "blueWaonCardFlg");
      final int _cursorIndexOfCompanyCodes = CursorUtil.getColumnIndexOrThrow(_cursor, "companyCodes");
      final int _cursorIndexOfCorporationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "corporationCode");
      final int _cursorIndexOfFavoritePrefId = CursorUtil.getColumnIndexOrThrow(_cursor, "favoritePrefId");
      final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age");
      final int _cursorIndexOfHomePrefId = CursorUtil.getColumnIndexOrThrow(_cursor, "homePrefId");
      final Member _result;
      // `moveToFirst` returns false on an empty result, which leads to the null branch below.
      if (_cursor.moveToFirst()) {
        final String _tmpAppId;
        _tmpAppId = _cursor.getString(_cursorIndexOfAppId);
        final Integer _tmpIsActive;
        // Nullable Integer properties check `isNull` first so a stored NULL stays null instead of
        // being read as a number.
        if (_cursor.isNull(_cursorIndexOfIsActive)) {
          _tmpIsActive = null;
        } else {
          _tmpIsActive = _cursor.getInt(_cursorIndexOfIsActive);
        }
        final int[] _tmpFavoriteStores;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfFavoriteStores);
        // The raw text, which may be null, is handed to the converter, and whatever it returns
        // becomes the property.
        _tmpFavoriteStores = __converters.stringToIntArray(_tmp);
        final Integer _tmpMemberType;
        if (_cursor.isNull(_cursorIndexOfMemberType)) {
          _tmpMemberType = null;
        } else {
          _tmpMemberType = _cursor.getInt(_cursorIndexOfMemberType);
        }
        final String _tmpAccessToken;
        _tmpAccessToken = _cursor.getString(_cursorIndexOfAccessToken);
        final Date _tmpExpiredDate;
        final Long _tmp_1;
        // The date columns are read as `Long` only when not NULL, so `fromTimestamp` gets either a
        // number or null.
        if (_cursor.isNull(_cursorIndexOfExpiredDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfExpiredDate);
        }
        _tmpExpiredDate = __converters.fromTimestamp(_tmp_1);
        final String _tmpEmail;
        _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        final Integer _tmpEmailStatus;
        if (_cursor.isNull(_cursorIndexOfEmailStatus)) {
          _tmpEmailStatus = null;
        } else {
          _tmpEmailStatus = _cursor.getInt(_cursorIndexOfEmailStatus);
        }
        final int _tmpMailMagazineFlg;
        // Primitive properties are read directly with `getInt`, with no NULL check.
        _tmpMailMagazineFlg = _cursor.getInt(_cursorIndexOfMailMagazineFlg);
        final Date _tmpRegisteredAt;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfRegisteredAt)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfRegisteredAt);
        }
        _tmpRegisteredAt = __converters.fromTimestamp(_tmp_2);
        final String _tmpPinCode;
        _tmpPinCode = _cursor.getString(_cursorIndexOfPinCode);
        final String _tmpBirthYyyy;
        _tmpBirthYyyy = _cursor.getString(_cursorIndexOfBirthYyyy);
        final String _tmpBirthMm;
        _tmpBirthMm = _cursor.getString(_cursorIndexOfBirthMm);
        final int _tmpGender;
        _tmpGender = _cursor.getInt(_cursorIndexOfGender);
        final String _tmpCodeImage;
        _tmpCodeImage = _cursor.getString(_cursorIndexOfCodeImage);
        final Integer _tmpPushFlg;
        if (_cursor.isNull(_cursorIndexOfPushFlg)) {
          _tmpPushFlg = null;
        } else {
          _tmpPushFlg = _cursor.getInt(_cursorIndexOfPushFlg);
        }
        final int _tmpPushCouponFlg;
        _tmpPushCouponFlg = _cursor.getInt(_cursorIndexOfPushCouponFlg);
        final int _tmpPushFlyerFlg;
        _tmpPushFlyerFlg = _cursor.getInt(_cursorIndexOfPushFlyerFlg);
        final int _tmpPushCampaignFlg;
        _tmpPushCampaignFlg = _cursor.getInt(_cursorIndexOfPushCampaignFlg);
        final int _tmpPushNewsFlg;
        _tmpPushNewsFlg = _cursor.getInt(_cursorIndexOfPushNewsFlg);
        final Integer _tmpCreditCardFlg;
        if (_cursor.isNull(_cursorIndexOfCreditCardFlg)) {
          _tmpCreditCardFlg = null;
        } else {
          _tmpCreditCardFlg = _cursor.getInt(_cursorIndexOfCreditCardFlg);
        }
        final Integer _tmpBlueWaonCardFlg;
        if (_cursor.isNull(_cursorIndexOfBlueWaonCardFlg)) {
          _tmpBlueWaonCardFlg = null;
        } else {
          _tmpBlueWaonCardFlg = _cursor.getInt(_cursorIndexOfBlueWaonCardFlg);
        }
        final List<String> _tmpCompanyCodes;
        final String _tmp_3;
        _tmp_3 = _cursor.getString(_cursorIndexOfCompanyCodes);
        // Inverse of `stringListToString` used when binding index 23.
        _tmpCompanyCodes = __converters.stringToStringList(_tmp_3);
        final String _tmpCorporationCode;
        _tmpCorporationCode = _cursor.getString(_cursorIndexOfCorporationCode);
        final int _tmpFavoritePrefId;
        _tmpFavoritePrefId = _cursor.getInt(_cursorIndexOfFavoritePrefId);
        final int _tmpAge;
        _tmpAge = _cursor.getInt(_cursorIndexOfAge);
        final int _tmpHomePrefId;
        _tmpHomePrefId = _cursor.getInt(_cursorIndexOfHomePrefId);
        // The constructor arguments follow the same 27-column order as the INSERT list, and a swap
        // between two fields of the same type would compile but load values into the wrong
        // properties.
        _result = new Member(_tmpAppId,_tmpIsActive,_tmpFavoriteStores,_tmpMemberType,_tmpAccessToken,_tmpExpiredDate,_tmpEmail,_tmpEmailStatus,_tmpMailMagazineFlg,_tmpRegisteredAt,_tmpPinCode,_tmpBirthYyyy,_tmpBirthMm,_tmpGender,_tmpCodeImage,_tmpPushFlg,_tmpPushCouponFlg,_tmpPushFlyerFlg,_tmpPushCampaignFlg,_tmpPushNewsFlg,_tmpCreditCardFlg,_tmpBlueWaonCardFlg,_tmpCompanyCodes,_tmpCorporationCode,_tmpFavoritePrefId,_tmpAge,_tmpHomePrefId);
      } else {
        // An empty table gives null, not an exception, so callers must handle a missing member.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query goes back to its pool, whether mapping succeeded or
      // threw.
      _cursor.close();
      _statement.release();
    }
  }
}
