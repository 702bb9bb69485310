package b.f.a.g;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Adapts SQLiteOpenHelper to b.f.a.c_2 and passes each lifecycle event to the callback with the
 * shared cached wrapper.
 */
class b_2 implements b.f.a.c_2 {
    private final a_2 a;

    b_2(Context context, String name, final b.f.a.c_2.a_2 callback) {
        this.a = this.b(context, name, callback);
    }

    private a_2 b(Context context, String name, final b.f.a.c_2.a_2 callback) {
        // The corruption handler is built inside the super call, before fields can be assigned, so
        // this one-slot holder is how it reaches the cache.
        final b.f.a.g.a_2[] dbRef = new b.f.a.g.a_2[1];
        return new a_2(context, name, dbRef, callback);
    }

    @Override
    public void a(boolean enabled) {
        this.a.setWriteAheadLoggingEnabled(enabled);
    }

    @Override
    public b.f.a.b_2 getWritableDatabase() {
        return this.a.f();
    }

    static class a_2 extends SQLiteOpenHelper {
        final b.f.a.c_2.a_2 b_4;
        final b.f.a.g.a_2[] a;
        private boolean c;

        a_2(Context context, String name, final b.f.a.g.a_2[] dbRef, final b.f.a.c_2.a_2 callback) {
            super(context, name, null, callback.a, new DatabaseErrorHandler() {
                @Override
                public void onCorruption(SQLiteDatabase database) {
                    callback.c(a_2.e(dbRef, database));
                }
            });
            this.b_4 = callback;
            this.a = dbRef;
        }

        // Reuses the cached wrapper unless it wraps a different database
        static b.f.a.g.a_2 e(b.f.a.g.a_2[] dbRef, SQLiteDatabase database) {
            b.f.a.g.a_2 wrapper = dbRef[0];
            if(wrapper == null || !wrapper.c(database)) {
                dbRef[0] = new b.f.a.g.a_2(database);
            }

            return dbRef[0];
        }

        b.f.a.g.a_2 c(SQLiteDatabase database) {
            return e(this.a, database);
        }

        @Override
        public synchronized void close() {
            super.close();
            // Drops the cached wrapper so the next open wraps the new SQLiteDatabase instead of
            // the closed one.
            this.a[0] = null;
        }

        synchronized b.f.a.b_2 f() {
            // Cleared before opening; onUpgrade or onDowngrade set it while getWritableDatabase
            // runs.
            this.c = false;
            SQLiteDatabase database = super.getWritableDatabase();
            if(this.c) {
                // a migration happened while opening, so reopen the database
                this.close();
                // On reopen the stored version is already current, so no migration runs and the
                // recursion stops.
                return this.f();
            } else {
                return this.c(database);
            }
        }

        @Override
        public void onConfigure(SQLiteDatabase database) {
            this.b_4.b(this.c(database));
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            this.b_4.d(this.c(database));
        }

        @Override
        public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            this.c = true;
            this.b_4.e(this.c(database), oldVersion, newVersion);
        }

        @Override
        public void onOpen(SQLiteDatabase database) {
            // Skipped after a migration, because f reopens and onOpen fires again then.
            if(!this.c) {
                this.b_4.f(this.c(database));
            }

        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            this.c = true;
            this.b_4.g(this.c(database), oldVersion, newVersion);
        }
    }
}
