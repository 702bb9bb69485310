package b.f.a.g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import b.f.a.b_2;
import b.f.a.c_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class b_2Test {
    private final List<String> events = new ArrayList<>();
    private final List<b_2> wrappers = new ArrayList<>();

    private class Callback extends c_2.a_2 {
        Callback(int version) {
            super(version);
        }

        private void on(String event, b_2 database) {
            events.add(event);
            wrappers.add(database);
        }

        @Override
        public void b(b_2 database) {
            on("configure", database);
        }

        @Override
        public void c(b_2 database) {
            on("corruption", database);
        }

        @Override
        public void d(b_2 database) {
            on("create", database);
        }

        @Override
        public void e(b_2 database, int oldVersion, int newVersion) {
            on("downgrade " + oldVersion + ">" + newVersion, database);
        }

        @Override
        public void f(b_2 database) {
            on("open", database);
        }

        @Override
        public void g(b_2 database, int oldVersion, int newVersion) {
            on("upgrade " + oldVersion + ">" + newVersion, database);
        }
    }

    private b_2 open(int version) {
        events.clear();
        wrappers.clear();
        return new b.f.a.g.b_2(RuntimeEnvironment.getApplication(), "test.db", new Callback(version)).getWritableDatabase();
    }

    @Test
    public void createThenUpgradeReopensAndOpensOnce() {
        b_2 first = open(1);
        assertEquals("[configure, create, open]", events.toString());
        for (b_2 wrapper : wrappers)
            assertSame(first, wrapper);

        b_2 second = open(2);
        assertEquals("[configure, upgrade 1>2, configure, open]", events.toString());
        assertSame(wrappers.get(0), wrappers.get(1));
        assertNotSame(wrappers.get(1), second);
        assertSame(second, wrappers.get(2));
        assertSame(second, wrappers.get(3));
    }

    @Test
    public void downgradeReopensAndOpensOnce() {
        open(3);
        b_2 lower = open(2);
        assertEquals("[configure, downgrade 3>2, configure, open]", events.toString());
        assertNotSame(wrappers.get(1), lower);
        assertSame(lower, wrappers.get(3));
    }
}
