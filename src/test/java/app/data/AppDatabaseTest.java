/*
 * Checks the Room database under Robolectric: replacing app rows, storing and deleting app
 * descriptions, keeping the three ad tables apart, and migrating a hand-built version 1 file to
 * version 3. Every database call runs inside AdTables.offMain, and the assertions run afterwards
 * on the value it returns. The database comes from AppDatabaseProvider each time, and
 * AdTables.forgetDatabase runs after each test.
 */
package app.data;

import static com.gardelor.streamer.addon.knox.Utils.AdTables.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;

import com.gardelor.streamer.addon.knox.DB.AppDatabase;
import com.gardelor.streamer.addon.knox.Utils.AdTables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private AppDatabase db() {
        // Fetched on every call rather than cached in a field, so each test uses whatever database
        // the provider holds at that moment.
        return AppDatabaseProvider.getInstance(context).getDatabase();
    }

    @After
    public void forgetDatabase() throws Exception {
        AdTables.forgetDatabase(context);
    }

    /**
     * Builds a fully set AppInfo; the icon is set so that the read-back can show it is not stored.
     */
    private static AppInfo app(String pkg, String name) {
        AppInfo info = new AppInfo();
        info.setAppPackage(pkg);
        info.setAppName(name);
        info.setEnabled(true);
        info.setLastUse(7L);
        info.setIcon(new ColorDrawable());
        return info;
    }

    @Test
    public void appRowsAreReplacedAndReadBackWithoutIcon() throws Exception {
        // The second replaceAll, given only a.two, must leave exactly that row. Because a.one from
        // the first call is gone, replaceAll clears the table rather than merging into it.
        List<AppInfo> rows = offMain(() -> {
            db().appDao().replaceAll(Arrays.asList(app("a.one", "One"), app("a.two", "Two")));
            db().appDao().replaceAll(new ArrayList<>(Collections.singletonList(app("a.two", "Two"))));
            return db().appDao().getAll();
        });
        assertEquals(1, rows.size());
        AppInfo row = rows.get(0);
        assertEquals("a.two", row.getAppPackage());
        assertEquals("Two", row.getAppName());
        assertEquals(true, row.isEnabled());
        // lastUse 7 comes back as a Long object, so it is compared with Long.valueOf(7).
        assertEquals(Long.valueOf(7), row.getLastUse());
        assertNull(row.getIcon());
    }

    @Test
    public void descriptionIsInsertedFoundLabelledAndDeleted() throws Exception {
        AppDescription description = new AppDescription();
        description.setComName("a.one");
        description.setAppName("One");
        description.setDeveloper("Dev");
        description.setManage(true);
        List<Object> seen = offMain(() -> {
            AppDescriptionDao dao = db().appDescriptionDao();
            // The returned id is the inserted row's id, which is greater than zero for any
            // inserted row.
            long id = dao.insertAndGetId(description);
            AppDescription found = dao.getByComName("a.one");
            String label = dao.getAppName("a.one");
            db().appDescriptionDao().deleteByComName("a.one");
            // The lookup after the delete runs inside the same block, and the null it gives is
            // checked below as the fourth item.
            return Arrays.asList(id, found, label, dao.getByComName("a.one"));
        });
        assertTrue((Long) seen.get(0) > 0);
        AppDescription found = (AppDescription) seen.get(1);
        assertEquals("Dev", found.getDeveloper());
        assertEquals(true, found.manage);
        // bloat was never set and comes back null, while manage comes back true.
        assertNull(found.bloat);
        assertEquals("One", seen.get(2));
        assertNull(seen.get(3));
    }

    /**
     * Generic, so the same setup fills AdEntry and its Beta and Alpha subclasses; every entry is
     * marked non-system.
     */
    private static <T extends AdEntry> T ad(T entry, int id, String domain) {
        entry.id = id;
        entry.domain = domain;
        entry.system = false;
        return entry;
    }

    @Test
    public void eachAdChannelKeepsItsOwnDomains() throws Exception {
        List<List<String>> lists = offMain(() -> {
            AppDatabase db = db();
            db.adDao().insertAll(Arrays.asList(ad(new AdEntry(), 1, "old.example")));
            db.betaAdDao().insertAll(Arrays.asList(ad(new BetaAdEntry(), 1, "beta.example")));
            db.alphaAdDao().insertAll(Arrays.asList(ad(new AlphaAdEntry(), 1, "alpha.example")));
            // deleteAll empties only the main ad table. The beta and alpha rows with the same id 1
            // stay in place.
            db.adDao().deleteAll();
            db.adDao().insertAll(Arrays.asList(ad(new AdEntry(), 2, "a.example"), ad(new AdEntry(), 3, "b.example")));
            return Arrays.asList(db.adDao().getAll(), db.betaAdDao().getAll(), db.alphaAdDao().getAll());
        });
        // getAll gives domain strings, here in the order a.example, b.example.
        assertEquals(Arrays.asList("a.example", "b.example"), lists.get(0));
        assertEquals(Collections.singletonList("beta.example"), lists.get(1));
        assertEquals(Collections.singletonList("alpha.example"), lists.get(2));
    }

    @Test
    public void versionOneDatabaseMigratesToThreeAndKeepsItsRows() throws Exception {
        // Writes a file named Events by hand, with the version 1 tables and user_version 1, so
        // that the first db() call below finds an old database and must migrate it.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("Events"), null);
        v1.execSQL("CREATE TABLE IF NOT EXISTS `AppInfo` (`appPackage` TEXT NOT NULL, `appName` TEXT, `sourceDir` TEXT, `version` TEXT, `isEnabled` INTEGER NOT NULL, `isRunning` INTEGER NOT NULL, `isSystem` INTEGER NOT NULL, `isExStorage` INTEGER NOT NULL, `developer` TEXT, `description` TEXT, `lastUse` INTEGER, `useDuration` INTEGER, `appInstall` INTEGER, `appUpdate` INTEGER, `installSource` TEXT, PRIMARY KEY(`appPackage`))");
        v1.execSQL("CREATE TABLE IF NOT EXISTS `AppDescription` (`comName` TEXT NOT NULL, `appName` TEXT, `description` TEXT, `developer` TEXT, `manage` INTEGER, `bloat` INTEGER, PRIMARY KEY(`comName`))");
        v1.execSQL("INSERT INTO AppInfo (appPackage, appName, isEnabled, isRunning, isSystem, isExStorage) VALUES (?, ?, 1, 0, 0, 0)", new Object[] {"a.one", "One"});
        v1.execSQL("INSERT INTO AppDescription (comName, appName) VALUES (?, ?)", new Object[] {"a.one", "Stored One"});
        v1.setVersion(1);
        v1.close();

        List<Object> seen = offMain(() -> {
            AppDatabase db = db();
            // The version 1 schema has no alpha ad table; inserting into it shows that the
            // migration created it.
            db.alphaAdDao().insertAll(Arrays.asList(ad(new AlphaAdEntry(), 1, "alpha.example")));
            return Arrays.asList(db.appDao().getAll().get(0).getAppName(),
                    db.appDescriptionDao().getAppName("a.one"),
                    db.alphaAdDao().getAll(),
                    db.getOpenHelper().getReadableDatabase().getVersion());
        });
        // Both version 1 rows survive with their names, the new table works and the file now
        // reports version 3.
        assertEquals(Arrays.asList("One", "Stored One", Collections.singletonList("alpha.example"), 3), seen);
    }
}
