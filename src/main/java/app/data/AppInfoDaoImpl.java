/*
 * Stores and loads AppInfo objects in the AppInfo table through Room. The constructor prepares an
 * insert adapter that maps each object's getters to fifteen columns, plus a shared statement that
 * empties the table. insert and replaceAll use these inside transactions, and getAll rebuilds
 * objects through the setters. Because loading goes through AppInfo's setters, their clamping
 * applies again to values read from the table. The icon has no column, so it is lost on a round
 * trip.
 */
package app.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AppInfoDaoImpl implements AppInfoDao {
  /**
   * Every method runs against this database, which must contain the AppInfo table.
   */
  private final RoomDatabase database;

  /**
   * Built once and reused by insert and replaceAll. Its SQL and its bind order must list the same
   * fifteen columns in the same order.
   */
  private final EntityInsertionAdapter insertionAdapter;

  private final SharedSQLiteStatement deleteAllStatement;

  public AppInfoDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<AppInfo>(database) {
      @Override
      public String createQuery() {
        // OR REPLACE deletes any row that clashes on a unique or primary key before writing, so
        // re-inserting an app with the same key overwrites the old row.
        return "INSERT OR REPLACE INTO `AppInfo` (`appPackage`,`appName`,`sourceDir`,`version`,`isEnabled`,`isRunning`,`isSystem`,`isExStorage`,`developer`,`description`,`lastUse`,`useDuration`,`appInstall`,`appUpdate`,`installSource`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppInfo value) {
        if (value.getAppPackage() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getAppPackage());
        }
        if (value.getAppName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAppName());
        }
        if (value.getSourceDir() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSourceDir());
        }
        if (value.getVersion() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getVersion());
        }
        // Primitive booleans are written as 1 or 0, never as NULL, and getAll reads them back with
        // != 0.
        final int _tmp;
        _tmp = value.isEnabled() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isRunning() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isSystem() ? 1 : 0;
        stmt.bindLong(7, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isExStorage() ? 1 : 0;
        stmt.bindLong(8, _tmp_3);
        if (value.getDeveloper() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getDeveloper());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getDescription());
        }
        if (value.getLastUse() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getLastUse());
        }
        if (value.getUseDuration() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getUseDuration());
        }
        // getAppInstall and getAppUpdate never return null, so columns 13 and 14 receive 0 when
        // the time was missing or non-positive.
        if (value.getAppInstall() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getAppInstall());
        }
        if (value.getAppUpdate() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getAppUpdate());
        }
        if (value.getInstallSource() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getInstallSource());
        }
      }
    };
    // Compiled once by SharedSQLiteStatement and handed out through acquire and release; only
    // replaceAll uses it.
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `AppInfo`";
      }
    };
  }

  @Override
  public void insert(List<AppInfo> info) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // The whole list is written in one transaction. An exception from any row skips
      // setTransactionSuccessful, so endTransaction rolls every row back.
      insertionAdapter.insert(info);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public List<AppInfo> getAll() {
    final String _sql = "select * from AppInfo";
    // The query has no placeholders, so it is acquired with zero arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Each index is looked up by name once, before the loop. getColumnIndexOrThrow throws if the
      // result lacks the column rather than reading the wrong one.
      final int _cursorIndexOfAppPackage = CursorUtil.getColumnIndexOrThrow(_cursor, "appPackage");
      final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "appName");
      final int _cursorIndexOfSourceDir = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceDir");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isEnabled");
      final int _cursorIndexOfIsRunning = CursorUtil.getColumnIndexOrThrow(_cursor, "isRunning");
      final int _cursorIndexOfIsSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "isSystem");
      final int _cursorIndexOfIsExStorage = CursorUtil.getColumnIndexOrThrow(_cursor, "isExStorage");
      final int _cursorIndexOfDeveloper = CursorUtil.getColumnIndexOrThrow(_cursor, "developer");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfLastUse = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUse");
      final int _cursorIndexOfUseDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "useDuration");
      final int _cursorIndexOfAppInstall = CursorUtil.getColumnIndexOrThrow(_cursor, "appInstall");
      final int _cursorIndexOfAppUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "appUpdate");
      final int _cursorIndexOfInstallSource = CursorUtil.getColumnIndexOrThrow(_cursor, "installSource");
      // Sized to the row count up front. An empty table gives an empty list, never null.
      final List<AppInfo> _result = new ArrayList<AppInfo>(_cursor.getCount());
      // Rows are mapped in cursor order. The query has no ORDER BY, so the order is whatever
      // SQLite returns.
      while(_cursor.moveToNext()) {
        final AppInfo _item;
        _item = new AppInfo();
        final String _tmpAppPackage;
        if (_cursor.isNull(_cursorIndexOfAppPackage)) {
          _tmpAppPackage = null;
        } else {
          _tmpAppPackage = _cursor.getString(_cursorIndexOfAppPackage);
        }
        _item.setAppPackage(_tmpAppPackage);
        final String _tmpAppName;
        if (_cursor.isNull(_cursorIndexOfAppName)) {
          _tmpAppName = null;
        } else {
          _tmpAppName = _cursor.getString(_cursorIndexOfAppName);
        }
        _item.setAppName(_tmpAppName);
        final String _tmpSourceDir;
        if (_cursor.isNull(_cursorIndexOfSourceDir)) {
          _tmpSourceDir = null;
        } else {
          _tmpSourceDir = _cursor.getString(_cursorIndexOfSourceDir);
        }
        _item.setSourceDir(_tmpSourceDir);
        final String _tmpVersion;
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        }
        _item.setVersion(_tmpVersion);
        final boolean _tmpIsEnabled;
        final int _tmp;
        // Boolean columns are read without a NULL check. Rows written by this adapter always hold
        // 1 or 0 here, and any nonzero value reads as true.
        _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
        _tmpIsEnabled = _tmp != 0;
        _item.setEnabled(_tmpIsEnabled);
        final boolean _tmpIsRunning;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsRunning);
        _tmpIsRunning = _tmp_1 != 0;
        _item.setRunning(_tmpIsRunning);
        final boolean _tmpIsSystem;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsSystem);
        _tmpIsSystem = _tmp_2 != 0;
        _item.setSystem(_tmpIsSystem);
        final boolean _tmpIsExStorage;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsExStorage);
        _tmpIsExStorage = _tmp_3 != 0;
        _item.setExStorage(_tmpIsExStorage);
        final String _tmpDeveloper;
        if (_cursor.isNull(_cursorIndexOfDeveloper)) {
          _tmpDeveloper = null;
        } else {
          _tmpDeveloper = _cursor.getString(_cursorIndexOfDeveloper);
        }
        _item.setDeveloper(_tmpDeveloper);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        _item.setDescription(_tmpDescription);
        final Long _tmpLastUse;
        if (_cursor.isNull(_cursorIndexOfLastUse)) {
          _tmpLastUse = null;
        } else {
          _tmpLastUse = _cursor.getLong(_cursorIndexOfLastUse);
        }
        _item.setLastUse(_tmpLastUse);
        final Long _tmpUseDuration;
        if (_cursor.isNull(_cursorIndexOfUseDuration)) {
          _tmpUseDuration = null;
        } else {
          _tmpUseDuration = _cursor.getLong(_cursorIndexOfUseDuration);
        }
        _item.setUseDuration(_tmpUseDuration);
        final Long _tmpAppInstall;
        if (_cursor.isNull(_cursorIndexOfAppInstall)) {
          _tmpAppInstall = null;
        } else {
          // Passing the value through setAppInstall turns a stored NULL, 0 or negative value into
          // 0L.
          _tmpAppInstall = _cursor.getLong(_cursorIndexOfAppInstall);
        }
        _item.setAppInstall(_tmpAppInstall);
        final Long _tmpAppUpdate;
        if (_cursor.isNull(_cursorIndexOfAppUpdate)) {
          _tmpAppUpdate = null;
        } else {
          _tmpAppUpdate = _cursor.getLong(_cursorIndexOfAppUpdate);
        }
        _item.setAppUpdate(_tmpAppUpdate);
        final String _tmpInstallSource;
        if (_cursor.isNull(_cursorIndexOfInstallSource)) {
          _tmpInstallSource = null;
        } else {
          _tmpInstallSource = _cursor.getString(_cursorIndexOfInstallSource);
        }
        _item.setInstallSource(_tmpInstallSource);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void replaceAll(List<AppInfo> info) {
    database.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released only after endTransaction, so
    // it is returned for reuse on every path.
    final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
    database.beginTransaction();
    try {
      // The delete and the insert share one transaction. If insertion throws, the delete is rolled
      // back too and the old rows remain. An empty list leaves the table empty.
      _stmt.executeUpdateDelete();
      insertionAdapter.insert(info);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteAllStatement.release(_stmt);
    }
  }

  /**
   * Empty list: the AppInfo columns map directly to text and integers, so no type converters are
   * registered.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
