/*
 * Builds one shared Room database and hands it out. The first call to getInstance creates the
 * database with two schema migrations registered. Later calls return that same object, and callers
 * reach the tables through getDatabase.
 */
package app.data;

import android.content.Context;

import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class AppDatabaseProvider {
    private static AppDatabaseProvider instance;
    private final com.gardelor.streamer.addon.knox.DB.AppDatabase database;
    /**
     * Upgrading from schema 1 to 2 adds the Ads table. IF NOT EXISTS makes the statement do
     * nothing when the table is already present.
     */
    private static final Migration MIGRATION_1_2 = new Migration (1, 2) {
        @Override
        public void migrate (SupportSQLiteDatabase database) {
            database.execSQL ("CREATE TABLE IF NOT EXISTS `Ads` (" +
                    "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`domain` TEXT, " +
                    "`system` INTEGER" +
                    ")");
        }
    };
    /**
     * Upgrading from 2 to 3 adds two tables with the same three columns as Ads. A database still
     * on version 1 runs both migrations in turn, 1 to 2 and then 2 to 3.
     */
    private static final Migration MIGRATION_2_3 = new Migration (2, 3) {
        @Override
        public void migrate (SupportSQLiteDatabase database) {
            database.execSQL ("CREATE TABLE IF NOT EXISTS `Ads_Beta` (" +
                    "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`domain` TEXT, " +
                    "`system` INTEGER" +
                    ")");
            database.execSQL ("CREATE TABLE IF NOT EXISTS `Ads_Alpha` (" +
                    "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`domain` TEXT, " +
                    "`system` INTEGER" +
                    ")");
        }
    };

    private AppDatabaseProvider (Context context) {
        // When no migration path covers a version jump, fallbackToDestructiveMigration lets Room
        // drop and recreate the tables, so their stored rows are lost rather than the open
        // failing.
        database = Room.databaseBuilder (context, com.gardelor.streamer.addon.knox.DB.AppDatabase.class, "Events")
                .addMigrations (MIGRATION_1_2)
                .addMigrations (MIGRATION_2_3)
                .fallbackToDestructiveMigration ()
                .build ();
    }

    /**
     * synchronized stops two threads from each building a database. Only the first caller's
     * context is used; contexts passed later are ignored.
     */
    public static synchronized AppDatabaseProvider getInstance (Context context) {
        if (instance == null) {
            instance = new AppDatabaseProvider (context);
        }
        return instance;
    }

    public com.gardelor.streamer.addon.knox.DB.AppDatabase getDatabase () {
        return database;
    }
}
