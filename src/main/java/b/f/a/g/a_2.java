package b.f.a.g;

import android.database.sqlite.SQLiteDatabase;

/**
 * Wraps one SQLiteDatabase as a b.f.a.b_2.
 */
class a_2 implements b.f.a.b_2 {
    private final SQLiteDatabase a;

    a_2(SQLiteDatabase database) {
        this.a = database;
    }

    /**
     * True when this wraps that very database.
     */
    boolean c(SQLiteDatabase database) {
        return this.a == database;
    }
}
