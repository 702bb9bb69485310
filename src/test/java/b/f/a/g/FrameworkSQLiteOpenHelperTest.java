/*
 * Runs FrameworkSQLiteOpenHelper under Robolectric on the file test.db, with a callback that logs
 * each event and the wrapper it was given. Each open call builds a new helper, so a second call
 * reopens the stored file at a new version. The tests check that a migration makes the helper
 * close and reopen, that onOpen is reported once, and that the returned wrapper is the one passed
 * with the later events.
 */
package b.f.a.g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameworkSQLiteOpenHelperTest {
    /**
     * Filled in step: entry i of wrappers is the database passed with event i.
     */
    private final List<String> events = new ArrayList<>();
    private final List<SupportSQLiteDatabase> wrappers = new ArrayList<>();

    private class Callback extends SupportSQLiteOpenHelper.Callback {
        Callback(int version) {
            super(version);
        }

        private void on(String event, SupportSQLiteDatabase database) {
            events.add(event);
            wrappers.add(database);
        }

        @Override
        public void onConfigure(SupportSQLiteDatabase database) {
            on("configure", database);
        }

        @Override
        public void onCorruption(SupportSQLiteDatabase database) {
            on("corruption", database);
        }

        @Override
        public void onCreate(SupportSQLiteDatabase database) {
            on("create", database);
        }

        @Override
        public void onDowngrade(SupportSQLiteDatabase database, int oldVersion, int newVersion) {
            on("downgrade " + oldVersion + ">" + newVersion, database);
        }

        @Override
        public void onOpen(SupportSQLiteDatabase database) {
            on("open", database);
        }

        @Override
        public void onUpgrade(SupportSQLiteDatabase database, int oldVersion, int newVersion) {
            on("upgrade " + oldVersion + ">" + newVersion, database);
        }
    }

    private SupportSQLiteDatabase open(int version) {
        events.clear();
        wrappers.clear();
        // The earlier helper is not closed, and the file keeps the version it was left at, which
        // this open compares against.
        return new FrameworkSQLiteOpenHelper(RuntimeEnvironment.getApplication(), "test.db", new Callback(version)).getWritableDatabase();
    }

    @Test
    public void createThenUpgradeReopensAndOpensOnce() {
        SupportSQLiteDatabase first = open(1);
        // A new file: configure, create and open each receive the very wrapper that is returned.
        assertEquals("[configure, create, open]", events.toString());
        for (SupportSQLiteDatabase wrapper : wrappers)
            assertSame(first, wrapper);

        SupportSQLiteDatabase second = open(2);
        // Opening version 1 at version 2: configure and upgrade run, onOpen is skipped, the helper
        // closes and reopens, and the pass at the current version gives only configure and open.
        assertEquals("[configure, upgrade 1>2, configure, open]", events.toString());
        assertSame(wrappers.get(0), wrappers.get(1));
        // Closing dropped the cached wrapper, so the returned one is new.
        assertNotSame(wrappers.get(1), second);
        assertSame(second, wrappers.get(2));
        assertSame(second, wrappers.get(3));
    }

    @Test
    public void downgradeReopensAndOpensOnce() {
        open(3);
        SupportSQLiteDatabase lower = open(2);
        assertEquals("[configure, downgrade 3>2, configure, open]", events.toString());
        assertNotSame(wrappers.get(1), lower);
        assertSame(lower, wrappers.get(3));
    }
}
