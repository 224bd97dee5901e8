/*
 * Implements NewsDao over a RoomDatabase for the 19-column News table, whose column order is
 * shared by the insert, the update and the News constructor used when reading. The constructor
 * prepares an insertion adapter, delete and update adapters that match on id, and two shared
 * one-column UPDATE statements. Every write method wraps its adapter or statement in its own
 * begin, mark-successful, end transaction. The three row-returning reads bind their arguments into
 * a pooled query, resolve column positions by name and map each row field by field, while
 * countUnread reads a single integer. sendDatetime passes through the Converters instance as a
 * nullable Long in both directions.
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
import jp.zenvolix.aeon_okaimono.db.entity.News;

/**
 * Reads and writes the News table, keyed by id. Read marks and the home-closed state are set by
 * id with plain UPDATE statements, so the other columns stay as the last load left them.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class NewsDao_Impl implements NewsDao {
  // Database that owns every adapter and statement below and whose begin and end transaction calls
  // bracket each write.
  private final RoomDatabase __db;

  // Holds the INSERT text and the bind logic used by insert; as a shared statement it is compiled
  // once and reused across calls.
  private final EntityInsertionAdapter<News> __insertionAdapterOfNews;

  // One Converters instance serves both directions for sendDatetime: dateToTimestamp when binding
  // an insert or update, fromTimestamp when reading a row.
  private final Converters __converters = new Converters();

  // Binds only id, so delete removes the row with that id whatever the other fields of the News
  // hold.
  private final EntityDeletionOrUpdateAdapter<News> __deletionAdapterOfNews;

  // Rewrites all 19 columns of the row whose id matches, so a field that is null in the News
  // passed becomes NULL in the table rather than keeping its stored value.
  private final EntityDeletionOrUpdateAdapter<News> __updateAdapterOfNews;

  // Compiled once and lent out between acquire and release, which saveAsRead and saveAsHomeClosed
  // do around each call with only the id bound.
  private final SharedSQLiteStatement __preparedStmtOfSaveAsRead;

  private final SharedSQLiteStatement __preparedStmtOfSaveAsHomeClosed;

  public NewsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNews = new EntityInsertionAdapter<News>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation, such as an id already in the table, throw from
        // the insert; insert then skips setTransactionSuccessful, so nothing is written.
        return "INSERT OR ABORT INTO `News` (`id`,`type`,`newsId`,`couponId`,`campaignId`,`stampId`,`readFlg`,`sendDatetime`,`title`,`body`,`image`,`url`,`popupFlg`,`popupImage`,`popupUrl`,`homeFixFlg`,`homeFixCloseEnableFlg`,`sortOrder`,`homeClosed`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, News value) {
        // Placeholders are 1-based and follow the column list in createQuery, id at 1 through
        // homeClosed at 19. id, type and readFlg are bound without null checks; each other column
        // binds SQL NULL when its value is null.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getType());
        if (value.getNewsId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getNewsId());
        }
        if (value.getCouponId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getCouponId());
        }
        if (value.getCampaignId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getCampaignId());
        }
        if (value.getStampId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getStampId());
        }
        stmt.bindLong(7, value.getReadFlg());
        final Long _tmp;
        // sendDatetime is converted first, and the null check is on the converter's Long, which is
        // what gets stored.
        _tmp = __converters.dateToTimestamp(value.getSendDatetime());
        if (_tmp == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp);
        }
        if (value.getTitle() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getTitle());
        }
        if (value.getBody() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getBody());
        }
        if (value.getImage() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getImage());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getUrl());
        }
        if (value.getPopupFlg() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getPopupFlg());
        }
        if (value.getPopupImage() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getPopupImage());
        }
        if (value.getPopupUrl() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getPopupUrl());
        }
        if (value.getHomeFixFlg() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, value.getHomeFixFlg());
        }
        if (value.getHomeFixCloseEnableFlg() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, value.getHomeFixCloseEnableFlg());
        }
        if (value.getSortOrder() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindLong(18, value.getSortOrder());
        }
        // homeClosed is written as given, so inserting a News whose homeClosed is 1 stores a row
        // the home queries already skip.
        if (value.getHomeClosed() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindLong(19, value.getHomeClosed());
        }
      }
    };
    this.__deletionAdapterOfNews = new EntityDeletionOrUpdateAdapter<News>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `News` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, News value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfNews = new EntityDeletionOrUpdateAdapter<News>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT throws on a constraint violation; when no row has the id the statement matches
        // nothing and raises no error, so update never inserts a missing row.
        return "UPDATE OR ABORT `News` SET `id` = ?,`type` = ?,`newsId` = ?,`couponId` = ?,`campaignId` = ?,`stampId` = ?,`readFlg` = ?,`sendDatetime` = ?,`title` = ?,`body` = ?,`image` = ?,`url` = ?,`popupFlg` = ?,`popupImage` = ?,`popupUrl` = ?,`homeFixFlg` = ?,`homeFixCloseEnableFlg` = ?,`sortOrder` = ?,`homeClosed` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, News value) {
        // Binds the same 19 values in the same order as the insertion adapter; the two lists have
        // to change together when a column is added.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getType());
        if (value.getNewsId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getNewsId());
        }
        if (value.getCouponId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getCouponId());
        }
        if (value.getCampaignId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getCampaignId());
        }
        if (value.getStampId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getStampId());
        }
        stmt.bindLong(7, value.getReadFlg());
        final Long _tmp;
        _tmp = __converters.dateToTimestamp(value.getSendDatetime());
        if (_tmp == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp);
        }
        if (value.getTitle() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getTitle());
        }
        if (value.getBody() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getBody());
        }
        if (value.getImage() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getImage());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getUrl());
        }
        if (value.getPopupFlg() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getPopupFlg());
        }
        if (value.getPopupImage() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getPopupImage());
        }
        if (value.getPopupUrl() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getPopupUrl());
        }
        if (value.getHomeFixFlg() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, value.getHomeFixFlg());
        }
        if (value.getHomeFixCloseEnableFlg() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, value.getHomeFixCloseEnableFlg());
        }
        if (value.getSortOrder() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindLong(18, value.getSortOrder());
        }
        if (value.getHomeClosed() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindLong(19, value.getHomeClosed());
        }
        // Placeholder 20 is the WHERE id and reuses getId, so SET id writes back the same value
        // and an update cannot move a row to another id.
        stmt.bindLong(20, value.getId());
      }
    };
    this.__preparedStmtOfSaveAsRead = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets readFlg to 1, after which countUnread's readFlg != 1 test no longer counts the row;
        // repeating it on a read row or an unknown id changes nothing.
        final String _query = "update News set readFlg=1 where id=?";
        return _query;
      }
    };
    this.__preparedStmtOfSaveAsHomeClosed = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets homeClosed to 1, the one value the home queries' homeClosed != 1 test drops, so the
        // row leaves both loadHomeImportantNews and loadHomeNews results.
        final String _query = "update News set homeClosed=1 where id=?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final News news) {
    // Room checks here that no suspending transaction is in progress and throws before any SQL
    // runs if one is; each method below starts with the same check.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfNews.insert(news);
      // Reached only when the adapter returned normally; without this call endTransaction discards
      // the row.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final News news) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Matches by id only: an id with no row removes nothing and raises no error.
      __deletionAdapterOfNews.handle(news);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final News news) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Overwrites every column of the matching row from this News; saveAsRead and
      // saveAsHomeClosed change one column without needing the full entity.
      __updateAdapterOfNews.handle(news);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void saveAsRead(final long id) {
    __db.assertNotSuspendingTransaction();
    // Acquired and bound before the transaction; finally ends the transaction first and then
    // releases the statement, so it returns to the shared slot even when the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSaveAsRead.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // The count of changed rows is dropped, so the caller cannot tell whether the id existed.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSaveAsRead.release(_stmt);
    }
  }

  @Override
  public void saveAsHomeClosed(final long id) {
    __db.assertNotSuspendingTransaction();
    // homeClosed was added in version 2 and is NULL on older rows; the home queries treat NULL
    // as not closed.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSaveAsHomeClosed.acquire();
    int _argIndex = 1;
    // The single placeholder at index 1 takes the id; the acquire, transaction and release order
    // matches saveAsRead.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSaveAsHomeClosed.release(_stmt);
    }
  }

  @Override
  public List<News> loadAll() {
    final String _sql = "select * from News order by sortOrder";
    // Pooled query object with no bind arguments; finally releases it after closing the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved by name once per query, not per row; a column missing from
      // the result throws before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfNewsId = CursorUtil.getColumnIndexOrThrow(_cursor, "newsId");
      final int _cursorIndexOfCouponId = CursorUtil.getColumnIndexOrThrow(_cursor, "couponId");
      final int _cursorIndexOfCampaignId = CursorUtil.getColumnIndexOrThrow(_cursor, "campaignId");
      final int _cursorIndexOfStampId = CursorUtil.getColumnIndexOrThrow(_cursor, "stampId");
      final int _cursorIndexOfReadFlg = CursorUtil.getColumnIndexOrThrow(_cursor, "readFlg");
      final int _cursorIndexOfSendDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "sendDatetime");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfPopupFlg = CursorUtil.getColumnIndexOrThrow(_cursor, "popupFlg");
      final int _cursorIndexOfPopupImage = CursorUtil.getColumnIndexOrThrow(_cursor, "popupImage");
      final int _cursorIndexOfPopupUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "popupUrl");
      final int _cursorIndexOfHomeFixFlg = CursorUtil.getColumnIndexOrThrow(_cursor, "homeFixFlg");
      final int _cursorIndexOfHomeFixCloseEnableFlg = CursorUtil.getColumnIndexOrThrow(_cursor, "homeFixCloseEnableFlg");
      final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
      final int _cursorIndexOfHomeClosed = CursorUtil.getColumnIndexOrThrow(_cursor, "homeClosed");
      // Sized from the row count; an empty table yields an empty list, not null. Rows arrive in
      // ascending sortOrder, and rows with NULL sortOrder come first because SQLite orders NULL
      // below every value.
      final List<News> _result = new ArrayList<News>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final News _item;
        final long _tmpId;
        // id, type and readFlg are read directly with no isNull test, matching the insert, which
        // binds them without null checks.
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final Integer _tmpNewsId;
        if (_cursor.isNull(_cursorIndexOfNewsId)) {
          _tmpNewsId = null;
        } else {
          // An isNull check keeps a missing newsId null; couponId, campaignId and stampId below
          // are read the same way, so a News with none of them set reads back with all four null.
          _tmpNewsId = _cursor.getInt(_cursorIndexOfNewsId);
        }
        final Integer _tmpCouponId;
        if (_cursor.isNull(_cursorIndexOfCouponId)) {
          _tmpCouponId = null;
        } else {
          _tmpCouponId = _cursor.getInt(_cursorIndexOfCouponId);
        }
        final Integer _tmpCampaignId;
        if (_cursor.isNull(_cursorIndexOfCampaignId)) {
          _tmpCampaignId = null;
        } else {
          _tmpCampaignId = _cursor.getInt(_cursorIndexOfCampaignId);
        }
        final Integer _tmpStampId;
        if (_cursor.isNull(_cursorIndexOfStampId)) {
          _tmpStampId = null;
        } else {
          _tmpStampId = _cursor.getInt(_cursorIndexOfStampId);
        }
        final int _tmpReadFlg;
        _tmpReadFlg = _cursor.getInt(_cursorIndexOfReadFlg);
        final Date _tmpSendDatetime;
        // The timestamp is read as a nullable Long and handed to fromTimestamp, mirroring
        // dateToTimestamp on the write side.
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfSendDatetime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfSendDatetime);
        }
        _tmpSendDatetime = __converters.fromTimestamp(_tmp);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpBody;
        _tmpBody = _cursor.getString(_cursorIndexOfBody);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        final Integer _tmpPopupFlg;
        if (_cursor.isNull(_cursorIndexOfPopupFlg)) {
          _tmpPopupFlg = null;
        } else {
          _tmpPopupFlg = _cursor.getInt(_cursorIndexOfPopupFlg);
        }
        final String _tmpPopupImage;
        _tmpPopupImage = _cursor.getString(_cursorIndexOfPopupImage);
        final String _tmpPopupUrl;
        _tmpPopupUrl = _cursor.getString(_cursorIndexOfPopupUrl);
        final Integer _tmpHomeFixFlg;
        if (_cursor.isNull(_cursorIndexOfHomeFixFlg)) {
          _tmpHomeFixFlg = null;
        } else {
          _tmpHomeFixFlg = _cursor.getInt(_cursorIndexOfHomeFixFlg);
        }
        final Integer _tmpHomeFixCloseEnableFlg;
        if (_cursor.isNull(_cursorIndexOfHomeFixCloseEnableFlg)) {
          _tmpHomeFixCloseEnableFlg = null;
        } else {
          _tmpHomeFixCloseEnableFlg = _cursor.getInt(_cursorIndexOfHomeFixCloseEnableFlg);
        }
        final Integer _tmpSortOrder;
        if (_cursor.isNull(_cursorIndexOfSortOrder)) {
          _tmpSortOrder = null;
        } else {
          _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
        }
        final Integer _tmpHomeClosed;
        if (_cursor.isNull(_cursorIndexOfHomeClosed)) {
          _tmpHomeClosed = null;
        } else {
          _tmpHomeClosed = _cursor.getInt(_cursorIndexOfHomeClosed);
        }
        // Arguments follow the table's column order, id first and homeClosed last, the same order
        // the insert and update bind.
        _item = new News(_tmpId,_tmpType,_tmpNewsId,_tmpCouponId,_tmpCampaignId,_tmpStampId,_tmpReadFlg,_tmpSendDatetime,_tmpTitle,_tmpBody,_tmpImage,_tmpUrl,_tmpPopupFlg,_tmpPopupImage,_tmpPopupUrl,_tmpHomeFixFlg,_tmpHomeFixCloseEnableFlg,_tmpSortOrder,_tmpHomeClosed);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor closes before the query goes back to its pool, on both the normal and the
      // exception path.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public News loadHomeImportantNews(final int type, final int homeFixFlg) {
    // Any homeClosed other than 1 passes, and limit 1 after order by sortOrder keeps the row with
    // the lowest sortOrder. Example: matching rows with sortOrder 3 and homeClosed 1, and
    // sortOrder 5 and homeClosed 0, return the sortOrder 5 row. Among equal sortOrder values the
    // query fixes no order.
    final String _sql = "select * from News where type=? and homeFixFlg=? and (homeClosed is null or homeClosed != 1) order by sortOrder limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // Arguments are bound as longs in the order they appear in the WHERE clause: type at 1,
    // homeFixFlg at 2.
    int _argIndex = 1;
    _statement.bindLong(_argIndex, type);
    _argIndex = 2;
    _statement.bindLong(_argIndex, homeFixFlg);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Row mapping is the same as in loadAll, applied to at most one row.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfNewsId = CursorUtil.getColumnIndexOrThrow(_cursor, "newsId");
      final int _cursorIndexOfCouponId = CursorUtil.getColumnIndexOrThrow(_cursor, "couponId");
      final int _cursorIndexOfCampaignId = CursorUtil.getColumnIndexOrThrow(_cursor, "campaignId");
      final int _cursorIndexOfStampId = CursorUtil.getColumnIndexOrThrow(_cursor, "stampId");
      final int _cursorIndexOfReadFlg = CursorUtil.getColumnIndexOrThrow(_cursor, "readFlg");
      final int _cursorIndexOfSendDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "sendDatetime");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfPopupFlg = CursorUtil.getColumnIndexOrThrow(_cursor, "popupFlg");
      final int _cursorIndexOfPopupImage = CursorUtil.getColumnIndexOrThrow(_cursor, "popupImage");
      final int _cursorIndexOfPopupUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "popupUrl");
      final int _cursorIndexOfHomeFixFlg = CursorUtil.getColumnIndexOrThrow(_cursor, "homeFixFlg");
      final int _cursorIndexOfHomeFixCloseEnableFlg = CursorUtil.getColumnIndexOrThrow(_cursor, "homeFixCloseEnableFlg");
      final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
      final int _cursorIndexOfHomeClosed = CursorUtil.getColumnIndexOrThrow(_cursor, "homeClosed");
      final News _result;
      // moveToFirst is false when nothing matches, and the method then returns null rather than
      // throwing.
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final Integer _tmpNewsId;
        if (_cursor.isNull(_cursorIndexOfNewsId)) {
          _tmpNewsId = null;
        } else {
          _tmpNewsId = _cursor.getInt(_cursorIndexOfNewsId);
        }
        final Integer _tmpCouponId;
        if (_cursor.isNull(_cursorIndexOfCouponId)) {
          _tmpCouponId = null;
        } else {
          _tmpCouponId = _cursor.getInt(_cursorIndexOfCouponId);
        }
        final Integer _tmpCampaignId;
        if (_cursor.isNull(_cursorIndexOfCampaignId)) {
          _tmpCampaignId = null;
        } else {
          _tmpCampaignId = _cursor.getInt(_cursorIndexOfCampaignId);
        }
        final Integer _tmpStampId;
        if (_cursor.isNull(_cursorIndexOfStampId)) {
          _tmpStampId = null;
        } else {
          _tmpStampId = _cursor.getInt(_cursorIndexOfStampId);
        }
        final int _tmpReadFlg;
        _tmpReadFlg = _cursor.getInt(_cursorIndexOfReadFlg);
        final Date _tmpSendDatetime;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfSendDatetime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfSendDatetime);
        }
        _tmpSendDatetime = __converters.fromTimestamp(_tmp);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpBody;
        _tmpBody = _cursor.getString(_cursorIndexOfBody);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        final Integer _tmpPopupFlg;
        if (_cursor.isNull(_cursorIndexOfPopupFlg)) {
          _tmpPopupFlg = null;
        } else {
          _tmpPopupFlg = _cursor.getInt(_cursorIndexOfPopupFlg);
        }
        final String _tmpPopupImage;
        _tmpPopupImage = _cursor.getString(_cursorIndexOfPopupImage);
        final String _tmpPopupUrl;
        _tmpPopupUrl = _cursor.getString(_cursorIndexOfPopupUrl);
        final Integer _tmpHomeFixFlg;
        if (_cursor.isNull(_cursorIndexOfHomeFixFlg)) {
          _tmpHomeFixFlg = null;
        } else {
          _tmpHomeFixFlg = _cursor.getInt(_cursorIndexOfHomeFixFlg);
        }
        final Integer _tmpHomeFixCloseEnableFlg;
        if (_cursor.isNull(_cursorIndexOfHomeFixCloseEnableFlg)) {
          _tmpHomeFixCloseEnableFlg = null;
        } else {
          _tmpHomeFixCloseEnableFlg = _cursor.getInt(_cursorIndexOfHomeFixCloseEnableFlg);
        }
        final Integer _tmpSortOrder;
        if (_cursor.isNull(_cursorIndexOfSortOrder)) {
          _tmpSortOrder = null;
        } else {
          _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
        }
        final Integer _tmpHomeClosed;
        if (_cursor.isNull(_cursorIndexOfHomeClosed)) {
          _tmpHomeClosed = null;
        } else {
          _tmpHomeClosed = _cursor.getInt(_cursorIndexOfHomeClosed);
        }
        _result = new News(_tmpId,_tmpType,_tmpNewsId,_tmpCouponId,_tmpCampaignId,_tmpStampId,_tmpReadFlg,_tmpSendDatetime,_tmpTitle,_tmpBody,_tmpImage,_tmpUrl,_tmpPopupFlg,_tmpPopupImage,_tmpPopupUrl,_tmpHomeFixFlg,_tmpHomeFixCloseEnableFlg,_tmpSortOrder,_tmpHomeClosed);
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
  public List<News> loadHomeNews(final int type, final int homeFixFlg) {
    // Same WHERE clause and ordering as loadHomeImportantNews but with no limit, so every matching
    // row whose homeClosed is not 1 is returned.
    final String _sql = "select * from News where type=? and homeFixFlg=? and (homeClosed is null or homeClosed != 1) order by sortOrder";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, type);
    _argIndex = 2;
    _statement.bindLong(_argIndex, homeFixFlg);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column lookup, null handling and News construction repeat loadAll's row mapping; only the
      // bound filter differs.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfNewsId = CursorUtil.getColumnIndexOrThrow(_cursor, "newsId");
      final int _cursorIndexOfCouponId = CursorUtil.getColumnIndexOrThrow(_cursor, "couponId");
      final int _cursorIndexOfCampaignId = CursorUtil.getColumnIndexOrThrow(_cursor, "campaignId");
      final int _cursorIndexOfStampId = CursorUtil.getColumnIndexOrThrow(_cursor, "stampId");
      final int _cursorIndexOfReadFlg = CursorUtil.getColumnIndexOrThrow(_cursor, "readFlg");
      final int _cursorIndexOfSendDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "sendDatetime");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfPopupFlg = CursorUtil.getColumnIndexOrThrow(_cursor, "popupFlg");
      final int _cursorIndexOfPopupImage = CursorUtil.getColumnIndexOrThrow(_cursor, "popupImage");
      final int _cursorIndexOfPopupUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "popupUrl");
      final int _cursorIndexOfHomeFixFlg = CursorUtil.getColumnIndexOrThrow(_cursor, "homeFixFlg");
      final int _cursorIndexOfHomeFixCloseEnableFlg = CursorUtil.getColumnIndexOrThrow(_cursor, "homeFixCloseEnableFlg");
      final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
      final int _cursorIndexOfHomeClosed = CursorUtil.getColumnIndexOrThrow(_cursor, "homeClosed");
      // Empty list, not null, when no row matches both arguments; an unknown type or homeFixFlg
      // simply matches nothing.
      final List<News> _result = new ArrayList<News>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final News _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final Integer _tmpNewsId;
        if (_cursor.isNull(_cursorIndexOfNewsId)) {
          _tmpNewsId = null;
        } else {
          _tmpNewsId = _cursor.getInt(_cursorIndexOfNewsId);
        }
        final Integer _tmpCouponId;
        if (_cursor.isNull(_cursorIndexOfCouponId)) {
          _tmpCouponId = null;
        } else {
          _tmpCouponId = _cursor.getInt(_cursorIndexOfCouponId);
        }
        final Integer _tmpCampaignId;
        if (_cursor.isNull(_cursorIndexOfCampaignId)) {
          _tmpCampaignId = null;
        } else {
          _tmpCampaignId = _cursor.getInt(_cursorIndexOfCampaignId);
        }
        final Integer _tmpStampId;
        if (_cursor.isNull(_cursorIndexOfStampId)) {
          _tmpStampId = null;
        } else {
          _tmpStampId = _cursor.getInt(_cursorIndexOfStampId);
        }
        final int _tmpReadFlg;
        _tmpReadFlg = _cursor.getInt(_cursorIndexOfReadFlg);
        final Date _tmpSendDatetime;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfSendDatetime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfSendDatetime);
        }
        _tmpSendDatetime = __converters.fromTimestamp(_tmp);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpBody;
        _tmpBody = _cursor.getString(_cursorIndexOfBody);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        final Integer _tmpPopupFlg;
        if (_cursor.isNull(_cursorIndexOfPopupFlg)) {
          _tmpPopupFlg = null;
        } else {
          _tmpPopupFlg = _cursor.getInt(_cursorIndexOfPopupFlg);
        }
        final String _tmpPopupImage;
        _tmpPopupImage = _cursor.getString(_cursorIndexOfPopupImage);
        final String _tmpPopupUrl;
        _tmpPopupUrl = _cursor.getString(_cursorIndexOfPopupUrl);
        final Integer _tmpHomeFixFlg;
        if (_cursor.isNull(_cursorIndexOfHomeFixFlg)) {
          _tmpHomeFixFlg = null;
        } else {
          _tmpHomeFixFlg = _cursor.getInt(_cursorIndexOfHomeFixFlg);
        }
        final Integer _tmpHomeFixCloseEnableFlg;
        if (_cursor.isNull(_cursorIndexOfHomeFixCloseEnableFlg)) {
          _tmpHomeFixCloseEnableFlg = null;
        } else {
          _tmpHomeFixCloseEnableFlg = _cursor.getInt(_cursorIndexOfHomeFixCloseEnableFlg);
        }
        final Integer _tmpSortOrder;
        if (_cursor.isNull(_cursorIndexOfSortOrder)) {
          _tmpSortOrder = null;
        } else {
          _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
        }
        final Integer _tmpHomeClosed;
        if (_cursor.isNull(_cursorIndexOfHomeClosed)) {
          _tmpHomeClosed = null;
        } else {
          _tmpHomeClosed = _cursor.getInt(_cursorIndexOfHomeClosed);
        }
        _item = new News(_tmpId,_tmpType,_tmpNewsId,_tmpCouponId,_tmpCampaignId,_tmpStampId,_tmpReadFlg,_tmpSendDatetime,_tmpTitle,_tmpBody,_tmpImage,_tmpUrl,_tmpPopupFlg,_tmpPopupImage,_tmpPopupUrl,_tmpHomeFixFlg,_tmpHomeFixCloseEnableFlg,_tmpSortOrder,_tmpHomeClosed);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countUnread() {
    // count(*) with no GROUP BY returns exactly one row, so the fallback to 0 below only covers a
    // cursor with no rows. Example: rows with readFlg 0, 1 and 0 give 2.
    final String _sql = "select count(*) from News where readFlg != 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        // Column 0 is the lone count(*) result, so no column lookup by name is needed.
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
