/*
 * Implements MovieDao over a RoomDatabase with SQL on the Movie table. The constructor prepares an
 * insertion adapter that binds a Movie's six fields in column order, plus a shared statement that
 * clears the table. insert and deleteAll each run in their own begin, mark-successful, end
 * transaction. loadAll maps each row of a sorted query back into a Movie.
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

import jp.zenvolix.aeon_okaimono.db.entity.Movie;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MovieDao_Impl implements MovieDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Movie> __insertionAdapterOfMovie;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public MovieDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMovie = new EntityInsertionAdapter<Movie>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation, such as a repeated key, throw from the insert, so
        // insert never reaches setTransactionSuccessful and the row is not kept.
        return "INSERT OR ABORT INTO `Movie` (`movieId`,`corporationCode`,`title`,`image`,`youtubeId`,`sort`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Movie value) {
        // Placeholders are 1-based and follow the column list in createQuery; movieId is bound
        // without a null check, while each nullable field binds SQL NULL when its getter returns
        // null.
        stmt.bindLong(1, value.getMovieId());
        if (value.getCorporationCode() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCorporationCode());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTitle());
        }
        if (value.getImage() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getImage());
        }
        if (value.getYoutubeId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getYoutubeId());
        }
        // A NULL sort puts the row first in loadAll, since SQLite orders NULL below every value in
        // an ascending sort.
        if (value.getSort() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getSort());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from Movie";
        return _query;
      }
    };
  }

  @Override
  public void insert(final Movie movie) {
    // Room checks here that no suspending transaction is in progress and throws before any SQL
    // runs if one is.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMovie.insert(movie);
      // Reached only if the adapter did not throw; without it endTransaction rolls the insert
      // back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released after endTransaction in finally, so the shared
    // statement is returned even when the delete throws.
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
  public List<Movie> loadAll() {
    final String _sql = "select * from Movie order by sort";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved by name once, before the loop; a column missing from the
      // result makes this throw before any row is read.
      final int _cursorIndexOfMovieId = CursorUtil.getColumnIndexOrThrow(_cursor, "movieId");
      final int _cursorIndexOfCorporationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "corporationCode");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
      final int _cursorIndexOfYoutubeId = CursorUtil.getColumnIndexOrThrow(_cursor, "youtubeId");
      final int _cursorIndexOfSort = CursorUtil.getColumnIndexOrThrow(_cursor, "sort");
      final List<Movie> _result = new ArrayList<Movie>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Movie _item;
        final int _tmpMovieId;
        _tmpMovieId = _cursor.getInt(_cursorIndexOfMovieId);
        final String _tmpCorporationCode;
        _tmpCorporationCode = _cursor.getString(_cursorIndexOfCorporationCode);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        final String _tmpYoutubeId;
        _tmpYoutubeId = _cursor.getString(_cursorIndexOfYoutubeId);
        final Integer _tmpSort;
        // getInt cannot express NULL, so the isNull test keeps an absent sort as null instead of
        // turning it into a number.
        if (_cursor.isNull(_cursorIndexOfSort)) {
          _tmpSort = null;
        } else {
          _tmpSort = _cursor.getInt(_cursorIndexOfSort);
        }
        _item = new Movie(_tmpMovieId,_tmpCorporationCode,_tmpTitle,_tmpImage,_tmpYoutubeId,_tmpSort);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
