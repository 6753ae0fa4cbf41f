/*
 * Reads and writes rows of the AppDescription table through Room, keyed on the comName column. The
 * constructor compiles the SQL once against the given database, and the DAO methods reuse it. Each
 * write runs inside its own transaction, which is committed only if no exception escapes. Nullable
 * Boolean flags are stored as 1, 0 or NULL and are read back the same way.
 */
package app.data;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

public final class AppDescriptionDaoImpl implements AppDescriptionDao {
  /**
   * Every statement and query runs against this database, which must hold the AppDescription
   * table.
   */
  private final RoomDatabase database;

  /**
   * Binds one AppDescription into the six insert placeholders in column order, and is reused for
   * every insert.
   */
  private final EntityInsertionAdapter insertionAdapter;

  private final EntityDeletionOrUpdateAdapter deleteOrUpdateAdapter;

  private final SharedSQLiteStatement deleteStatement;

  public AppDescriptionDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<AppDescription>(database) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that clashes on a unique or primary key is deleted and the new
        // one written. Inserting the same key twice therefore keeps only the newer values.
        return "INSERT OR REPLACE INTO `AppDescription` (`comName`,`appName`,`description`,`developer`,`manage`,`bloat`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppDescription value) {
        if (value.comName == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.comName);
        }
        if (value.appName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.appName);
        }
        if (value.description == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.description);
        }
        if (value.developer == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.developer);
        }
        final Integer _tmp;
        // Three-way mapping: null stays NULL, true becomes 1 and false becomes 0. bloat below is
        // handled the same way.
        _tmp = value.manage == null ? null : (value.manage ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp);
        }
        final Integer _tmp_1;
        _tmp_1 = value.bloat == null ? null : (value.bloat ? 1 : 0);
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_1);
        }
      }
    };
    this.deleteOrUpdateAdapter = new EntityDeletionOrUpdateAdapter<AppDescription>(database) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `AppDescription` SET `comName` = ?,`appName` = ?,`description` = ?,`developer` = ?,`manage` = ?,`bloat` = ? WHERE `comName` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppDescription value) {
        if (value.comName == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.comName);
        }
        if (value.appName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.appName);
        }
        if (value.description == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.description);
        }
        if (value.developer == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.developer);
        }
        final Integer _tmp;
        _tmp = value.manage == null ? null : (value.manage ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp);
        }
        final Integer _tmp_1;
        _tmp_1 = value.bloat == null ? null : (value.bloat ? 1 : 0);
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_1);
        }
        if (value.comName == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.comName);
        }
      }
    };
    // SharedSQLiteStatement compiles the delete once and hands it out through acquire and release,
    // so repeated deletes reuse the same statement.
    this.deleteStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM `AppDescription`  where comName = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(List<AppDescription> info) {
    // Room check that this blocking call is not made from within a suspending transaction.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // The whole list goes through one compiled statement in one transaction. If any row throws,
      // setTransactionSuccessful is skipped and endTransaction rolls back every row.
      insertionAdapter.insert(info);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public String getAppName(String comName) {
    // Returns null both when no row matches and when the matching row's appName is NULL, so
    // callers cannot tell these two cases apart.
    final String _sql = "select appName from AppDescription where comName = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null key binds NULL, and comName = NULL is never true in SQL, so a null argument always
    // yields null.
    if (comName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, comName);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final String _result;
      // Only the first matching row is read; any further matches are ignored.
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if reading throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteByComName(String comName) {
    database.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally, after
    // endTransaction. It goes back for reuse whether or not the delete succeeds.
    final SupportSQLiteStatement _stmt = deleteStatement.acquire();
    int _argIndex = 1;
    if (comName == null) {
      // A null key matches nothing, so no row is deleted.
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, comName);
    }
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteStatement.release(_stmt);
    }
  }

  @Override
  public long insertAndGetId(AppDescription info) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Returns the row id that the insert reports for this single row. The transaction is
      // committed before the value reaches the caller.
      long _result = insertionAdapter.insertAndReturnId(info);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public AppDescription getByComName(String comName) {
    final String _sql = "select * from AppDescription where comName = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (comName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, comName);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // getColumnIndexOrThrow throws if the result lacks one of these columns, so a schema without
      // a column fails here instead of mapping the wrong data.
      final int _cursorIndexOfComName = CursorUtil.getColumnIndexOrThrow(_cursor, "comName");
      final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "appName");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfDeveloper = CursorUtil.getColumnIndexOrThrow(_cursor, "developer");
      final int _cursorIndexOfManage = CursorUtil.getColumnIndexOrThrow(_cursor, "manage");
      final int _cursorIndexOfBloat = CursorUtil.getColumnIndexOrThrow(_cursor, "bloat");
      final AppDescription _result;
      // No matching row gives null; otherwise only the first row is mapped.
      if(_cursor.moveToFirst()) {
        _result = new AppDescription();
        if (_cursor.isNull(_cursorIndexOfComName)) {
          _result.comName = null;
        } else {
          _result.comName = _cursor.getString(_cursorIndexOfComName);
        }
        if (_cursor.isNull(_cursorIndexOfAppName)) {
          _result.appName = null;
        } else {
          _result.appName = _cursor.getString(_cursorIndexOfAppName);
        }
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _result.description = null;
        } else {
          _result.description = _cursor.getString(_cursorIndexOfDescription);
        }
        if (_cursor.isNull(_cursorIndexOfDeveloper)) {
          _result.developer = null;
        } else {
          _result.developer = _cursor.getString(_cursorIndexOfDeveloper);
        }
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfManage)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfManage);
        }
        // Any nonzero stored value reads as true: 1 or 2 both give true, 0 gives false, and NULL
        // stays null.
        _result.manage = _tmp == null ? null : _tmp != 0;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfBloat)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfBloat);
        }
        _result.bloat = _tmp_1 == null ? null : _tmp_1 != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Empty list: this DAO needs no type converters because its columns map directly to text and
   * integers.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
