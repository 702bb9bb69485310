/*
 * Opens the database through Android's SQLiteOpenHelper and hands the callback a
 * FrameworkSQLiteDatabase for each lifecycle event. The outer class forwards each of its calls to
 * one OpenHelper, which keeps one wrapper in a one-element array that it shares with its
 * corruption handler. getWritableSupportDatabase clears a migrated flag and then opens the
 * database. If onUpgrade or onDowngrade set the flag during that open, it closes and opens again.
 * The callback therefore gets onOpen only on an open that ran no migration.
 */
package b.f.a.g;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteDatabase;

/**
 * Adapts SQLiteOpenHelper to SupportSQLiteOpenHelper and passes each lifecycle event to the
 * callback with the shared cached wrapper.
 */
class FrameworkSQLiteOpenHelper implements SupportSQLiteOpenHelper {
    private final OpenHelper delegate;

    FrameworkSQLiteOpenHelper(Context context, String name, final SupportSQLiteOpenHelper.Callback callback) {
        this.delegate = this.createDelegate(context, name, callback);
    }

    private OpenHelper createDelegate(Context context, String name, final SupportSQLiteOpenHelper.Callback callback) {
        // This is a holder rather than a field because the error handler is built inside the super
        // constructor call, before OpenHelper's fields exist. At that point it can capture only a
        // local value such as this array.
        final FrameworkSQLiteDatabase[] dbRef = new FrameworkSQLiteDatabase[1];
        return new OpenHelper(context, name, dbRef, callback);
    }

    @Override
    public String getDatabaseName() {
        return this.delegate.getDatabaseName();
    }

    @Override
    public void setWriteAheadLoggingEnabled(boolean enabled) {
        this.delegate.setWriteAheadLoggingEnabled(enabled);
    }

    @Override
    public SupportSQLiteDatabase getWritableDatabase() {
        return this.delegate.getWritableSupportDatabase();
    }

    /**
     * The same database as getWritableDatabase: this helper opens it for writing only.
     */
    @Override
    public SupportSQLiteDatabase getReadableDatabase() {
        return this.getWritableDatabase();
    }

    @Override
    public void close() {
        this.delegate.close();
    }

    static class OpenHelper extends SQLiteOpenHelper {
        final SupportSQLiteOpenHelper.Callback callback;
        final FrameworkSQLiteDatabase[] dbRef;
        private boolean migrated;

        OpenHelper(Context context, String name, final FrameworkSQLiteDatabase[] dbRef, final SupportSQLiteOpenHelper.Callback callback) {
            // A null cursor factory gives the framework's default. callback.version is the schema
            // version that decides whether onCreate, onUpgrade or onDowngrade runs.
            super(context, name, null, callback.version, new DatabaseErrorHandler() {
                @Override
                public void onCorruption(SQLiteDatabase database) {
                    callback.onCorruption(getWrappedDb(dbRef, database));
                }
            });
            this.callback = callback;
            this.dbRef = dbRef;
        }

        // Reuses the cached wrapper unless it wraps a different database
        static FrameworkSQLiteDatabase getWrappedDb(FrameworkSQLiteDatabase[] dbRef, SQLiteDatabase database) {
            FrameworkSQLiteDatabase wrapper = dbRef[0];
            if(wrapper == null || !wrapper.isDelegate(database)) {
                // For example, after close clears the slot, the first event of the next open
                // builds the wrapper that later events and the caller then share.
                dbRef[0] = new FrameworkSQLiteDatabase(database);
            }

            return dbRef[0];
        }

        FrameworkSQLiteDatabase getWrappedDb(SQLiteDatabase database) {
            return getWrappedDb(this.dbRef, database);
        }

        @Override
        public synchronized void close() {
            super.close();
            // The slot is cleared after the framework close, so the next open builds a new wrapper
            // instead of reusing one around the closed database.
            this.dbRef[0] = null;
        }

        synchronized SupportSQLiteDatabase getWritableSupportDatabase() {
            // Reset first so that only a migration during this open triggers the reopen. With
            // stored version 1 and callback.version 2, onUpgrade sets the flag and the helper
            // reopens. The second open runs no migration, fires onOpen and returns the wrapper.
            this.migrated = false;
            SQLiteDatabase database = super.getWritableDatabase();
            if(this.migrated) {
                // a migration happened while opening, so reopen the database
                this.close();
                return this.getWritableSupportDatabase();
            } else {
                return this.getWrappedDb(database);
            }
        }

        @Override
        public void onConfigure(SQLiteDatabase database) {
            this.callback.onConfigure(this.getWrappedDb(database));
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // Creating does not set migrated, so a new database is not reopened and onOpen follows
            // in the same open.
            this.callback.onCreate(this.getWrappedDb(database));
        }

        @Override
        public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            this.migrated = true;
            this.callback.onDowngrade(this.getWrappedDb(database), oldVersion, newVersion);
        }

        @Override
        public void onOpen(SQLiteDatabase database) {
            // Skipped after a migration, because getWritableSupportDatabase reopens and onOpen
            // fires again then.
            if(!this.migrated) {
                this.callback.onOpen(this.getWrappedDb(database));
            }

        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            this.migrated = true;
            this.callback.onUpgrade(this.getWrappedDb(database), oldVersion, newVersion);
        }
    }
}
