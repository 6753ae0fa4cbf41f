/*
 * Builds the open helper and the DAO instances behind AppDatabase. When the file opens, Room's
 * helper creates the five tables on a fresh file, checks the stored identity hash, and can
 * validate the columns against what createAllTables makes. The DAO accessors each hand out one
 * lazily built instance; three of them are the same AdDaoImpl class pointed at different ad
 * tables. clearAllTables empties every table in one transaction and then compacts the file.
 */
package com.gardelor.streamer.addon.knox.DB;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.data.AdDao;
import app.data.AdDaoImpl;
import app.data.AppDescriptionDao;
import app.data.AppDescriptionDaoImpl;
import app.data.AppInfoDao;
import app.data.AppInfoDaoImpl;

/**
 * Room-style implementation of AppDatabase. The identity hash is the MD5 of the five CREATE TABLE
 * statements of createAllTables, joined in that order; a schema change must change both it and
 * the version.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Written into Room's master table when the file is created and compared against the stored
   * value on each open. A mismatch without a version change makes Room refuse the file.
   */
  private static final String IDENTITY_HASH = "6f22523c0bce98571b6c0aab8fa79b37";

  /**
   * The fields are volatile so the unlocked first read in each accessor sees a fully built
   * instance.
   */
  private volatile AppInfoDao _appInfoDao;

  private volatile AppDescriptionDao _appDescriptionDao;

  private volatile AdDao _adDao;

  private volatile AdDao _betaAdDao;

  private volatile AdDao _alphaAdDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 3 given to Delegate is the schema version this delegate describes. Room compares it with
    // the file's version to decide whether migrations run.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every statement uses IF NOT EXISTS, so a table that is already there keeps its existing
        // shape.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AppInfo` (`appPackage` TEXT NOT NULL, `appName` TEXT, `sourceDir` TEXT, `version` TEXT, `isEnabled` INTEGER NOT NULL, `isRunning` INTEGER NOT NULL, `isSystem` INTEGER NOT NULL, `isExStorage` INTEGER NOT NULL, `developer` TEXT, `description` TEXT, `lastUse` INTEGER, `useDuration` INTEGER, `appInstall` INTEGER, `appUpdate` INTEGER, `installSource` TEXT, PRIMARY KEY(`appPackage`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AppDescription` (`comName` TEXT NOT NULL, `appName` TEXT, `description` TEXT, `developer` TEXT, `manage` INTEGER, `bloat` INTEGER, PRIMARY KEY(`comName`))");
        // The three ad tables are created with one column set, matching the columns AdDaoImpl
        // writes.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Ads` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `domain` TEXT, `system` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Ads_Beta` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `domain` TEXT, `system` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Ads_Alpha` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `domain` TEXT, `system` INTEGER)");
        _db.execSQL(RoomMasterTable.CREATE_QUERY);
        // The master table and its hash row come after the data tables, in this same call.
        _db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Room uses this for destructive migration. Every table is dropped, and then each
        // registered callback is told about it.
        _db.execSQL("DROP TABLE IF EXISTS `AppInfo`");
        _db.execSQL("DROP TABLE IF EXISTS `AppDescription`");
        _db.execSQL("DROP TABLE IF EXISTS `Ads`");
        _db.execSQL("DROP TABLE IF EXISTS `Ads_Beta`");
        _db.execSQL("DROP TABLE IF EXISTS `Ads_Alpha`");
        // mCallbacks is null when no callbacks were registered, hence the check before the loop.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Callbacks run after createAllTables has made the tables on a new file.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the invalidation tracker starts and the callbacks run, so both
        // find the open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Clears any full-text-search sync triggers before a migration. This schema declares no
        // such tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      /**
       * After a migration, and on a file without Room's master table, every table must match the
       * columns createAllTables makes, or Room refuses the file.
       */
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The initial capacity of 15 equals the number of AppInfo columns.
        final HashMap<String, TableInfo.Column> _columnsAppInfo = new HashMap<String, TableInfo.Column>(15);
        // The arguments are: column name, type affinity, not-null flag, primary-key position (1
        // for the single key column, 0 for the others), and default value (none).
        _columnsAppInfo.put("appPackage", new TableInfo.Column("appPackage", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("appName", new TableInfo.Column("appName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("sourceDir", new TableInfo.Column("sourceDir", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("version", new TableInfo.Column("version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("isEnabled", new TableInfo.Column("isEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("isRunning", new TableInfo.Column("isRunning", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("isSystem", new TableInfo.Column("isSystem", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("isExStorage", new TableInfo.Column("isExStorage", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("developer", new TableInfo.Column("developer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("lastUse", new TableInfo.Column("lastUse", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("useDuration", new TableInfo.Column("useDuration", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("appInstall", new TableInfo.Column("appInstall", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("appUpdate", new TableInfo.Column("appUpdate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("installSource", new TableInfo.Column("installSource", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoAppInfo = new TableInfo("AppInfo", _columnsAppInfo, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingAppInfo = TableInfo.read(_db, "AppInfo");
        // TableInfo.equals compares the table name, columns, foreign keys and indices. The first
        // mismatch returns both descriptions, and later tables are not checked.
        if (! _infoAppInfo.equals(_existingAppInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "AppInfo(app.data.AppInfo).\n"
                  + " Expected:\n" + _infoAppInfo + "\n"
                  + " Found:\n" + _existingAppInfo);
        }
        final HashMap<String, TableInfo.Column> _columnsAppDescription = new HashMap<String, TableInfo.Column>(6);
        _columnsAppDescription.put("comName", new TableInfo.Column("comName", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppDescription.put("appName", new TableInfo.Column("appName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppDescription.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppDescription.put("developer", new TableInfo.Column("developer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppDescription.put("manage", new TableInfo.Column("manage", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppDescription.put("bloat", new TableInfo.Column("bloat", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoAppDescription = new TableInfo("AppDescription", _columnsAppDescription, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingAppDescription = TableInfo.read(_db, "AppDescription");
        if (! _infoAppDescription.equals(_existingAppDescription)) {
          return new RoomOpenHelper.ValidationResult(false, "AppDescription(app.data.AppDescription).\n"
                  + " Expected:\n" + _infoAppDescription + "\n"
                  + " Found:\n" + _existingAppDescription);
        }
        // The three ad tables have one shape.
        for (String _table : new String[] {"Ads", "Ads_Beta", "Ads_Alpha"}) {
          // A fresh map is built per table, so each TableInfo holds its own columns.
          final HashMap<String, TableInfo.Column> _columnsAds = new HashMap<String, TableInfo.Column>(3);
          _columnsAds.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
          _columnsAds.put("domain", new TableInfo.Column("domain", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
          _columnsAds.put("system", new TableInfo.Column("system", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
          final TableInfo _infoAds = new TableInfo(_table, _columnsAds, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
          final TableInfo _existingAds = TableInfo.read(_db, _table);
          if (! _infoAds.equals(_existingAds)) {
            // The message uses the loop's table name, so a failure says which of the three ad
            // tables differs.
            return new RoomOpenHelper.ValidationResult(false, _table + "(app.data.AdEntry).\n"
                    + " Expected:\n" + _infoAds + "\n"
                    + " Found:\n" + _existingAds);
          }
        }
        // Reached only when all five tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // The file name comes from the builder's configuration, and the configured factory decides
    // which SQLite implementation opens it.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no full-text shadow tables and no views, so both maps are empty. The five names
    // that follow are the tables the tracker watches for changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "AppInfo","AppDescription","Ads","Ads_Beta","Ads_Alpha");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All five deletes commit together or not at all.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `AppInfo`");
      _db.execSQL("DELETE FROM `AppDescription`");
      _db.execSQL("DELETE FROM `Ads`");
      _db.execSQL("DELETE FROM `Ads_Beta`");
      _db.execSQL("DELETE FROM `Ads_Alpha`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after endTransaction, because the checkpoint and VACUUM must happen outside the
      // delete transaction. VACUUM is skipped if the caller still holds an outer transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public AppInfoDao appDao() {
    // Double-checked locking. The fast path reads without locking, and the second check inside the
    // lock makes racing threads share one instance.
    if (_appInfoDao != null) {
      return _appInfoDao;
    } else {
      synchronized(this) {
        if(_appInfoDao == null) {
          _appInfoDao = new AppInfoDaoImpl(this);
        }
        return _appInfoDao;
      }
    }
  }

  @Override
  public AppDescriptionDao appDescriptionDao() {
    if (_appDescriptionDao != null) {
      return _appDescriptionDao;
    } else {
      synchronized(this) {
        if(_appDescriptionDao == null) {
          _appDescriptionDao = new AppDescriptionDaoImpl(this);
        }
        return _appDescriptionDao;
      }
    }
  }

  @Override
  public AdDao adDao() {
    if (_adDao != null) {
      return _adDao;
    } else {
      synchronized(this) {
        if(_adDao == null) {
          // Same class as the beta and alpha accessors; only the table name passed in differs.
          _adDao = new AdDaoImpl(this, "Ads");
        }
        return _adDao;
      }
    }
  }

  @Override
  public AdDao betaAdDao() {
    if (_betaAdDao != null) {
      return _betaAdDao;
    } else {
      synchronized(this) {
        if(_betaAdDao == null) {
          _betaAdDao = new AdDaoImpl(this, "Ads_Beta");
        }
        return _betaAdDao;
      }
    }
  }

  @Override
  public AdDao alphaAdDao() {
    if (_alphaAdDao != null) {
      return _alphaAdDao;
    } else {
      synchronized(this) {
        if(_alphaAdDao == null) {
          _alphaAdDao = new AdDaoImpl(this, "Ads_Alpha");
        }
        return _alphaAdDao;
      }
    }
  }
}
