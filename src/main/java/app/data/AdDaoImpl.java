/*
 * Runs the SQL for one ad table, whose name is given at construction: a replacing batch insert, a
 * delete of every row, and a read of the domain column. Each write runs in its own transaction,
 * and both reusable statements are built once per instance from that table name.
 */
package app.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Room-style DAO for one of the three ad tables, which share the columns id, domain and system.
 * The table name is fixed by AppDatabase_Impl.
 */
public final class AdDaoImpl implements AdDao {
  private final RoomDatabase database;

  private final String table;

  private final EntityInsertionAdapter insertionAdapter;

  private final SharedSQLiteStatement deleteAllStatement;

  public AdDaoImpl(RoomDatabase database, String table) {
    this.database = database;
    this.table = table;
    // The adapter compiles its INSERT OR REPLACE once and binds each AdEntry in turn. A row whose
    // id already exists is overwritten instead of failing the batch.
    this.insertionAdapter = new EntityInsertionAdapter<AdEntry>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `" + table + "` (`id`,`domain`,`system`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AdEntry value) {
        // Placeholders are bound by 1-based position, in the column order of createQuery: id,
        // domain, system.
        stmt.bindLong(1, value.id);
        if (value.domain == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.domain);
        }
        if (value.system == null) {
          stmt.bindNull(3);
        } else {
          // A non-null system is stored as 1 or 0, so Boolean.TRUE becomes 1. Null stays NULL, so
          // all three states survive a round trip.
          stmt.bindLong(3, value.system ? 1 : 0);
        }
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `" + table + "`";
      }
    };
  }

  @Override
  public void deleteAll() {
    database.assertNotSuspendingTransaction();
    // The statement is shared, so it is acquired before the transaction and released in finally,
    // even if the delete throws.
    final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      // Without this call, endTransaction rolls the delete back.
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteAllStatement.release(_stmt);
    }
  }

  @Override
  public void insertAll(List<? extends AdEntry> ads) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // The whole list goes in one transaction. If any row's insert throws,
      // setTransactionSuccessful is skipped and none of the rows are kept.
      insertionAdapter.insert(ads);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public List<String> getAll() {
    // The query has no placeholders, hence 0 bind arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT `domain` FROM `" + table + "`", 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Sized to the row count. A NULL domain is added as null, so the list can hold null entries,
      // and an empty table gives an empty list.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(_cursor.isNull(0) ? null : _cursor.getString(0));
      }
      return _result;
    } finally {
      // The cursor and the query object are released even when reading fails.
      _cursor.close();
      _statement.release();
    }
  }
}
