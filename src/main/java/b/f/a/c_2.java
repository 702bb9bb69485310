package b.f.a;

/**
 * An open helper of a versioned SQLite database, whose lifecycle events go to a callback.
 */
public interface c_2 {
    /**
     * Turns write-ahead logging on or off.
     */
    void a(boolean enabled);

    b_2 getWritableDatabase();

    /**
     * Receives the lifecycle events of one database, each with its wrapper.
     */
    abstract class a_2 {
        /**
         * The schema version.
         */
        public final int a;

        public a_2(int version) {
            this.a = version;
        }

        /** configure */
        public abstract void b(b_2 database);

        /** corruption */
        public abstract void c(b_2 database);

        /** create */
        public abstract void d(b_2 database);

        /** downgrade */
        public abstract void e(b_2 database, int oldVersion, int newVersion);

        /** open */
        public abstract void f(b_2 database);

        /** upgrade */
        public abstract void g(b_2 database, int oldVersion, int newVersion);
    }
}
